// Stand-in for OpenVPN for Android's OpenVPNService: a plain TCP connection to the profile's remote plays the tunnel.
package com.galnevik.securevpn.core;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.galnevik.securevpn.core.VpnStatus.ConnectionStatus;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class OpenVPNService extends Service {

	public static final String EXTRA_PROFILE_UUID = "com.galnevik.securevpn.core.profileUUID";
	public static final String DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN";
	public static final String STOP_VPN = "com.galnevik.securevpn.core.stopvpn";
	private static final String TAG = "OpenVPNService";

	public class LocalBinder extends Binder {
		public OpenVPNService getService() {
			return OpenVPNService.this;
		}
	}

	public class Management {
		// Closes the connection (if any); its thread reports not connected once it is down, as the library's does.
		// replaceConnection is not used.
		public void stopVPN(boolean replaceConnection) {
			Socket socket = mSocket;
			if (socket != null) {
				close(socket);
				stopSelf();
			}
		}
	}

	private final IBinder mBinder = new LocalBinder();
	private final Management mManagement = new Management();
	private volatile Socket mSocket;

	private final BroadcastReceiver mStopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mManagement.stopVPN(false);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(mStopReceiver, new IntentFilter(STOP_VPN), Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mStopReceiver);
		mManagement.stopVPN(false);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (DISCONNECT_VPN.equals(intent.getAction())) {
			mManagement.stopVPN(false);
		}
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		VpnProfile profile = intent == null ? null
				: ProfileManager.getInstance(this).get(intent.getStringExtra(EXTRA_PROFILE_UUID));
		if (intent != null && DISCONNECT_VPN.equals(intent.getAction())) {
			mManagement.stopVPN(false);
		} else if (profile == null) {
			VpnStatus.updateStateString("NOPROFILE", "No profile to start", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
		} else {
			connect(profile);
		}
		return START_NOT_STICKY;
	}

	public Management getManagement() {
		return mManagement;
	}

	// A start while connected replaces the old connection.
	private void connect(final VpnProfile profile) {
		Socket old = mSocket;
		if (old != null && release(old)) {
			close(old);
		}
		final Socket socket = new Socket();
		mSocket = socket;
		new Thread(new Runnable() {
			@Override
			public void run() {
				runConnection(socket, profile);
			}
		}, TAG).start();
	}

	// Connects (always TCP, whatever the profile's proto), then counts what the server sends until either side closes.
	private void runConnection(Socket socket, VpnProfile profile) {
		String where = profile.mServerName + ":" + profile.mServerPort;
		report(socket, "TCP_CONNECT", "Connecting to " + where, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
		try {
			socket.connect(new InetSocketAddress(profile.mServerName, Integer.parseInt(profile.mServerPort)), 10000);
			report(socket, "WAIT", "Server " + where + " replied", ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
			report(socket, "CONNECTED", "Connected to " + where, ConnectionStatus.LEVEL_CONNECTED);
			InputStream in = socket.getInputStream();
			byte[] buf = new byte[4096];
			long total = 0;
			int n;
			while ((n = in.read(buf)) >= 0) {
				total += n;
				VpnStatus.updateByteCount(total, 0);
			}
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "Connection to " + where + " ended: " + e);
		}
		if (release(socket)) {
			close(socket);
			VpnStatus.updateStateString("NOPROCESS", "Connection to " + where + " closed", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
		}
	}

	// Reports only while this socket is still the service's connection and open (a stopped one reports only its end).
	private synchronized void report(Socket socket, String state, String msg, ConnectionStatus level) {
		if (mSocket == socket && !socket.isClosed()) {
			VpnStatus.updateStateString(state, msg, 0, level);
		}
	}

	// Clears the connection if it is still this socket; true if it was.
	private synchronized boolean release(Socket socket) {
		if (mSocket != socket) {
			return false;
		}
		mSocket = null;
		return true;
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}
}
