// Stand-in for OpenVPN for Android's VpnProfile: one imported configuration.
package com.galnevik.securevpn.core;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class VpnProfile {

	public final String mUuid = UUID.randomUUID().toString();
	public String mName;
	public String mServerName;
	public String mServerPort;
	public String mProto;
	// Key material: the file content (inline block or file loaded by the caller), not a path.
	public String mCaFilename;
	public String mClientCertFilename;
	public String mClientKeyFilename;
	public String mTLSAuthFilename;
	public String mPKCS12Filename;

	public Intent getStartServiceIntent(Context context) {
		return new Intent(context, OpenVPNService.class).putExtra(OpenVPNService.EXTRA_PROFILE_UUID, mUuid);
	}
}
