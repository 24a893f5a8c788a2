// Stand-in for OpenVPN for Android's NativeUtils: there is no native part.
package de.blinkt.openvpn.core;

public class NativeUtils {

	public static String getOptions() {
		return "stand-in engine: no native library, plain TCP to the remote";
	}
}
