// Stand-in for OpenVPN for Android's VPNLaunchHelper: starts the service with the profile.
package com.galnevik.securevpn.core;

import android.content.Context;

public class VPNLaunchHelper {

	public static void startOpenVpn(VpnProfile profile, Context context) {
		ProfileManager.getInstance(context).addProfile(profile);
		context.startService(profile.getStartServiceIntent(context));
	}
}
