/*
 * Handles an incoming Firebase data message. Its fields fill a NotificationsParams, a stop
 * broadcast is sent when disconnect is set, and NotificationUtils builds a notification only if a
 * non-empty token is stored in the "store" preferences.
 */
package com.galnevik.securevpn;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCMMMessageReceiver extends FirebaseMessagingService {

    private void stopVpn() {
        Log.i("FCMHelper", "Sending termination intent");
        Intent intent = new Intent();
        intent.setAction("com.galnevik.securevpn.core.stopvpn");
        intent.putExtra("status", true);
        this.sendBroadcast(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("FCMHelper", "New msg received");
        Map<String, String> data = remoteMessage.getData();

        String appName = getPackageName();
        Intent intent = getPackageManager().getLaunchIntentForPackage(appName);
        String activityName = intent.getComponent().getClassName();

        NotificationUtils.NotificationsParams params = new NotificationUtils.NotificationsParams();

        // notification params
        params.link = data.get("link");
        params.message = data.get("product");
        params.lageIcon = data.get("pic");
        // Any value other than "0", including a missing key, counts as disconnect, so the stop
        // broadcast goes out unless the message says "0".
        params.disconnect = !("0".equals(data.get("disconnect")));
        params.type = data.get("type"); // notification type

        // This runs before the token check, so the VPN is told to stop even when no notification
        // will be shown.
        if (params.disconnect) {
            stopVpn();
        }

        if (data.containsKey("promo")) {
            params.promo = data.get("promo");
        }

        if (data.containsKey("okbtn")) {
            // Only the exact value "1" turns the button on.
            params.okBtn = data.get("okbtn").equals("1");
        }

        // we do not show notification if token is empty
        SharedPreferences storePreferences = getSharedPreferences("store", MODE_PRIVATE);
        String authToken = storePreferences.getString("token", "");
        if (authToken.isEmpty()) {
            return;
        }

        Application app = (Application) getApplication();
        NotificationUtils notifUtils = new NotificationUtils(app.getPreferences(), this);

        notifUtils.generateNotification(params);
    }

    @Override
    public void onNewToken(String token) {
    }
}
