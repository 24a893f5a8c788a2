// Stand-in for OpenVPN for Android's ProfileManager: profiles kept in memory only.
package com.galnevik.securevpn.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ProfileManager {

	private static ProfileManager sInstance;
	private final Map<String, VpnProfile> mProfiles = new HashMap<>();

	public static synchronized ProfileManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ProfileManager();
		}
		return sInstance;
	}

	public synchronized void addProfile(VpnProfile profile) {
		mProfiles.put(profile.mUuid, profile);
	}

	public void saveProfile(Context context, VpnProfile profile) {
		addProfile(profile);
	}

	public synchronized VpnProfile get(String uuid) {
		return uuid == null ? null : mProfiles.get(uuid);
	}

	// The stand-in keeps no record of the connected profile, so there is nothing to clear.
	public static void setConntectedVpnProfileDisconnected(Context context) {
	}
}
