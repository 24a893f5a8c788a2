package com.selvitro.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Hands the store's install referrer to ReferrerIntentService, which keeps it for the next sign-in.
public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, ReferrerIntentService.class)
                .putExtra("referrer", intent.getStringExtra("referrer")));
    }
}
