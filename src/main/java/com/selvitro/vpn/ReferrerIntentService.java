/*
 * Background service that reads the "referrer" string extra of each intent, which may be null, and
 * passes it to MainActivity.writeReferrer on the worker thread.
 */
package com.selvitro.vpn;

import android.app.IntentService;
import android.content.Intent;

import com.galnevik.securevpn.gui.MainActivity;

public class ReferrerIntentService extends IntentService {
    public ReferrerIntentService() {
        super("reffererService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String value = intent.getStringExtra("referrer");
        MainActivity.writeReferrer(this, value);
    }
}
