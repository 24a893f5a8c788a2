// Stand-in for OpenVPN for Android's VpnStatus: connection states and byte counts handed to listeners.
package com.galnevik.securevpn.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

	public enum ConnectionStatus {
		LEVEL_CONNECTED, LEVEL_VPNPAUSED, LEVEL_CONNECTING_SERVER_REPLIED, LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
		LEVEL_NONETWORK, LEVEL_NOTCONNECTED, UNKNOWN_LEVEL
	}

	public interface StateListener {
		void updateState(String state, String logMessage, int localizedResId, ConnectionStatus level);
	}

	public interface ByteCountListener {
		void updateByteCount(long in, long out, long diffIn, long diffOut);
	}

	private static final List<StateListener> sStateListeners = new CopyOnWriteArrayList<>();
	private static final List<ByteCountListener> sByteCountListeners = new CopyOnWriteArrayList<>();
	// No tunnel until a connection is tried.
	private static String sState = "NOPROCESS", sMessage = "";
	private static int sResId;
	private static ConnectionStatus sLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
	private static long sIn, sOut;

	// A new listener hears the last reported state at once.
	public static synchronized void addStateListener(StateListener listener) {
		if (!sStateListeners.contains(listener)) {
			sStateListeners.add(listener);
			listener.updateState(sState, sMessage, sResId, sLevel);
		}
	}

	public static void removeStateListener(StateListener listener) {
		sStateListeners.remove(listener);
	}

	public static void addByteCountListener(ByteCountListener listener) {
		if (!sByteCountListeners.contains(listener)) {
			sByteCountListeners.add(listener);
		}
	}

	public static void removeByteCountListener(ByteCountListener listener) {
		sByteCountListeners.remove(listener);
	}

	public static synchronized void updateStateString(String state, String msg, int resId, ConnectionStatus level) {
		sState = state;
		sMessage = msg;
		sResId = resId;
		sLevel = level;
		for (StateListener listener : sStateListeners) {
			listener.updateState(state, msg, resId, level);
		}
	}

	// Totals since the tunnel came up; listeners also get the change since the last report.
	static synchronized void updateByteCount(long in, long out) {
		long diffIn = in - sIn, diffOut = out - sOut;
		sIn = in;
		sOut = out;
		for (ByteCountListener listener : sByteCountListeners) {
			listener.updateByteCount(in, out, diffIn, diffOut);
		}
	}
}
