/*
 * Posts and cancels the app's fixed-id status notifications: connection state (2341), unprotected
 * Wi-Fi (1) and GCM messages (2). The three PendingIntents to MainActivity are built once in the
 * constructor and shared by every notification that opens the app. showConnectionState and
 * showWifiState do nothing when the preferences suppress notifications, while showGCM ignores that
 * setting. Each show call replaces any notification already under its id, and the hide methods
 * cancel by the same ids.
 */
package com.galnevik.securevpn;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.selvitro.vpn.R;
import com.galnevik.securevpn.gui.MainActivity;

import java.util.Locale;

public final class NotificationsManager {
    private static final int LOG_LEVEL = Log.DEBUG;
    private static final String LOG_TAG = "Notifications manager";
    private static final int NID_WIFI_STATE = 1;
    private static final int NID_GCM_MESSAGE = 2;
    private static final int NID_CONNECTION_STATE = 2341;
    private static final Locale DEFAULT_LOCALE = Locale.getDefault();
    private final NotificationManager mNotificationManager;
    private final Context mContext;
    private final String mContentTitle, mContentText, mConnectButtonText;
    private final PendingIntent mIntentShow, mIntentShowAndConnect, mIntentConnect;
    private final PreferencesManager mPreferences;

    /**
     * Both arguments are required; a null throws IllegalArgumentException before any field is set.
     */
    public NotificationsManager(PreferencesManager prefs, Context context) {
        if (null == prefs || null == context) {
            throw new IllegalArgumentException();
        }
        mPreferences = prefs;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mContext = context;

        // Distinct request codes keep these three PendingIntents apart, and apart from the push
        // notifications' (their ids, from 0). Intents that differ only in extras would otherwise
        // share one entry, and FLAG_UPDATE_CURRENT would overwrite its extras.
        final int RC_SHOW = 60;
        // notifid carries the connection-state id, the same id that showConnectionState posts
        // under.
        mIntentShow = PendingIntent.getActivity(context, RC_SHOW, new Intent(context, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT).putExtra("notifid", NID_CONNECTION_STATE), PendingIntent.FLAG_UPDATE_CURRENT);

        final int RC_SHOW_WITH_CONNECT = 65;
        // Used only for the connect action on the connection-state notification.
        mIntentShowAndConnect = PendingIntent.getActivity(context, RC_SHOW_WITH_CONNECT, new Intent(context, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT).putExtra("from_browser", false).putExtra("browser", 1), PendingIntent.FLAG_UPDATE_CURRENT);

        final int RC_CONNECT = 70;
        // The startnot=true extra is shared by the tap and the wearable action of the Wi-Fi
        // notification.
        mIntentConnect = PendingIntent.getActivity(context, RC_CONNECT, new Intent(context, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT).putExtra("startnot", true), PendingIntent.FLAG_UPDATE_CURRENT);

        mContentTitle = context.getString(R.string.app_name);
        mContentText = context.getString(R.string.state_text_not_protected);
        mConnectButtonText = context.getString(R.string.netBtn_connect_text);
    }

    /**
     * cancelAll removes every notification this app has posted, including the push notifications
     * from NotificationUtils.
     */
    public final void hideAll() {
        mNotificationManager.cancelAll();
    }

    public final void showConnectionState(boolean secured) {
        if (mPreferences.getSupressNotifications()) {
            return;
        }
        // When not secured, the notification is withdrawn rather than updated. A suppressed
        // preference returns before even that, so a notification already shown stays in place.
        if (!secured) {
            hideConnectionState();
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setContentTitle(mContentTitle);
        builder.setContentText(mContentText);
        builder.setSmallIcon(R.drawable.ic_notify_unlocked);
        // Ongoing and not auto-cancelled, so it stays until hideConnectionState or hideAll removes
        // it.
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setContentIntent(mIntentShow);
        if (secured)
            builder.addAction(R.drawable.ic_action_connect, mConnectButtonText, mIntentShowAndConnect);
        
        mNotificationManager.notify(NID_CONNECTION_STATE, builder.build());
    }

    public final void hideConnectionState() {
        mNotificationManager.cancel(NID_CONNECTION_STATE);
    }

    public final void showWifiState() {
        if (mPreferences.getSupressNotifications()) {
            return;
        }
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_launcher,
                mContext.getString(R.string.netBtn_connect_text) + " SecureVPN", mIntentConnect).build();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setAutoCancel(true);
        builder.setContentTitle(mContext.getResources().getString(R.string.app_name));
        builder.setOnlyAlertOnce(false);
        builder.setTicker(mContext.getString(R.string.unencrypted_notif_ticker));
        builder.setOngoing(false);
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setSmallIcon(R.drawable.ic_notify_securevpn);
        builder.setContentText(mContext.getString(R.string.unencrypted_notif_text));
        builder.setContentIntent(mIntentConnect);
        builder.setWhen(System.currentTimeMillis());
        // The action is added through WearableExtender, so the connect button appears only on a
        // paired wearable. On the phone, the notification body itself uses mIntentConnect.
        builder.extend(new NotificationCompat.WearableExtender().addAction(action));

        mNotificationManager.notify(NID_WIFI_STATE, builder.build());
    }

    public final void hideWifiState() {
        mNotificationManager.cancel(NID_WIFI_STATE);
    }

    public final void showGCM(String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setContentTitle("GCM Notification");
        builder.setSmallIcon(R.drawable.ic_notify_securevpn);
        // BigTextStyle shows the full message when the notification is expanded, while the
        // collapsed content text may be truncated.
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        builder.setContentText(message);
        builder.setContentIntent(mIntentShow);
        // A second GCM notification replaces the first, because both use NID_GCM_MESSAGE.
        mNotificationManager.notify(NID_GCM_MESSAGE, builder.build());
    }

    public final void hideGCM() {
        mNotificationManager.cancel(NID_GCM_MESSAGE);
    }
}
