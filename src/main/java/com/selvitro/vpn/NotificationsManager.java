/*
 * Posts and cancels the app's fixed-id notifications: the ongoing connection-state notice (id 1),
 * a server message (id 2) and the open Wi-Fi warning (id 3). The constructor builds the three
 * PendingIntents into MainActivity and the title and button strings once, and the show methods
 * reuse them. Posting again with the same id replaces the shown notification in place. The
 * connection and Wi-Fi show methods do nothing while the suppress preference is set; showGCM
 * ignores it, and the hide methods cancel regardless.
 */
package com.selvitro.vpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.galnevik.securevpn.gui.MainActivity;

import java.util.Locale;

public final class NotificationsManager {

    private static final int LOG_LEVEL = Log.DEBUG;
    private static final String LOG_TAG = "Notifications manager";

    private static final Locale DEFAULT_LOCALE = Locale.getDefault();

    private static final int NID_CONNECTION_STATE = 1;

    private static final int NID_GCM_MESSAGE = 2;

    private static final int NID_WIFI_STATE = 3;

    private final Context mContext;
    private final NotificationManager mNotificationManager;
    private final PreferencesManager mPreferences;
    private final PendingIntent mIntentShow;
    private final PendingIntent mIntentShowAndConnect;
    private final PendingIntent mIntentConnect;

    private final String mContentTitle;
    private final String mContentText;
    private final String mConnectButtonText;

    public NotificationsManager(PreferencesManager preferences, Context context) {

        if (preferences == null || context == null) {
            throw new IllegalArgumentException();
        }

        this.mPreferences = preferences;

        this.mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.mContext = context;
        // Distinct request codes (60, 65, 70) keep these three PendingIntents apart, and apart
        // from the push notifications' (their ids, from 0). All three target MainActivity, and
        // extras alone would not distinguish them, so equal codes would collapse them into one.
        this.mIntentShow =
                PendingIntent.getActivity(context, 60,
                        new Intent(context, MainActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT).putExtra("notifid", NID_CONNECTION_STATE), PendingIntent.FLAG_UPDATE_CURRENT);
        this.mIntentShowAndConnect =
                PendingIntent.getActivity(context, 65,
                        new Intent(context, MainActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT).putExtra("from_browser", false).putExtra("browser", 1), PendingIntent.FLAG_UPDATE_CURRENT);
        this.mIntentConnect =
                PendingIntent.getActivity(context, 70,
                        new Intent(context, MainActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT).putExtra("startnot", true), PendingIntent.FLAG_UPDATE_CURRENT);

        // Read once, so a locale change while this object lives does not update these texts.
        this.mContentTitle = context.getString(R.string.app_name);
        this.mContentText = context.getString(R.string.state_text_not_protected);

        this.mConnectButtonText = context.getString(R.string.netBtn_connect_text);

    }

    /**
     * Hides all notifications.
     */
    public final void hideAll() {
        // Cancels every notification this app has posted, including those from NotificationUtils.
        this.mNotificationManager.cancelAll();
    }


    public final void showConnectionState(boolean connect) {


        if (mPreferences.getSupressNotifications()) {return;}
        NotificationCompat.Builder nb = new NotificationCompat.Builder(mContext);
        nb.setContentTitle(mContentTitle);
        nb.setContentText(mContentText);
        nb.setSmallIcon(R.drawable.ic_notify_unlocked);
        // Ongoing and not auto-cancelled, so the user cannot swipe it away or clear it by tapping;
        // only hideConnectionState or hideAll remove it.
        nb.setAutoCancel(false);
        nb.setOngoing(true);
        nb.setContentIntent(mIntentShow);

        // The Connect action opens MainActivity through mIntentShowAndConnect; a tap on the body
        // uses mIntentShow.
        if (connect) {
            nb.addAction(R.drawable.ic_action_connect, mConnectButtonText, mIntentShowAndConnect);
        }

        this.mNotificationManager.notify(NID_CONNECTION_STATE, nb.build());
    }

    /**
     * Hides notifications of connection established/not established state.
     */
    public final void hideConnectionState() {


        // Cancelling an id that is not shown has no effect.
        this.mNotificationManager.cancel(NID_CONNECTION_STATE);
    }



    public final void showWifiState() {

        if (mPreferences.getSupressNotifications()) {return;}

        // This action is added only through the WearableExtender below, so it appears on a paired
        // wearable and not as a button on the phone.
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.mipmap.app_icon,
                mContext.getString(R.string.netBtn_connect_text)+" SelvitroVPN", mIntentConnect).build();
        NotificationCompat.Builder nb = new NotificationCompat.Builder(mContext);
        nb.setAutoCancel(true);
        nb.setContentTitle(mContext.getResources().getString(R.string.app_name));
        nb.setOnlyAlertOnce(false);
        nb.setTicker(mContext.getString(R.string.unencrypted_notif_ticker));
        nb.setOngoing(false);
        // DEFAULT_ALL turns on the default sound, vibration and lights for this alert.
        nb.setDefaults(Notification.DEFAULT_ALL);
        nb.setSmallIcon(R.drawable.ic_notify_unlocked);
        nb.setContentText(mContext.getString(R.string.unencrypted_notif_text));
        // A tap opens MainActivity with "startnot" set to true, and auto-cancel then removes the
        // warning.
        nb.setContentIntent(mIntentConnect);
        nb.setWhen(System.currentTimeMillis());
        nb.extend(new NotificationCompat.WearableExtender().addAction(action));

        this.mNotificationManager.notify(NID_WIFI_STATE, nb.build());
    }

    /**
     * Hides wifi connection state.
     */
    public final void hideWifiState() {
        this.mNotificationManager.cancel(NID_WIFI_STATE);
    }


    public final void showGCM(final String message) {


        // Posted even when notifications are suppressed; the big-text style lets a long message
        // expand to full length.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(mContext);
        nb.setContentTitle("GCM Notification");
        nb.setSmallIcon(R.drawable.ic_notify_securevpn);
        nb.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        nb.setContentText(message);
        // Reuses the connection-state intent, so a tap arrives in MainActivity with notifid 1.
        nb.setContentIntent(mIntentShow);
        this.mNotificationManager.notify(NID_GCM_MESSAGE, nb.build());
    }

    public final void hideGCM() {
        this.mNotificationManager.cancel(NID_GCM_MESSAGE);
    }

}
