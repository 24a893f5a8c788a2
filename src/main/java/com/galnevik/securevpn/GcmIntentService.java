package com.galnevik.securevpn;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.galnevik.securevpn.core.OpenVPNService;
import com.galnevik.securevpn.gui.MainActivity;
import com.galnevik.securevpn.util.IabHelper;
import com.galnevik.securevpn.util.IabResult;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} holds a wake lock for this service while the service
 * does its work. When the service is finished, it calls
 * {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {
    private static final String TAG = "secureVPN_GcmSevice";
    private NotificationsManager mNotifications = null;
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotifications = ((Application) getApplication()).getNotifications();
    }

    @Override
    public void onDestroy() {
        mNotifications = null;
        super.onDestroy();
    }

    /**
     * Builds notification params from the GCM extras and shows the notification. The field rules
     * match the FCM receiver.
     */
    private void showNotification(final Bundle params, IabHelper abHelper) {
        Log.d(TAG, "doAll: ");

        String appName = this.getPackageName();
        PackageManager manager = getPackageManager();
        Intent intent = manager.getLaunchIntentForPackage(appName);
        String launchActivity = intent.getComponent().getClassName();
        Log.i(TAG,"Activity name:"+launchActivity);

        NotificationUtils.NotificationsParams np = new NotificationUtils.NotificationsParams();

        // notification params
        np.link = params.getString("link");
        np.message = params.getString("product");
        np.lageIcon = params.getString("pic");
        // Any value other than exactly "0" means disconnect, and that includes a missing key.
        np.disconnect = !("0".equals(params.getString("disconnect")));
        np.type = params.getString("type"); // notification type

        // The stop happens before the token check, so it runs even when no notification follows.
        if (np.disconnect) {
            stopVpn();
        }

        if(params.containsKey("promo")) {
            np.promo = params.getString("promo");
        }

        // Without the key, okBtn keeps its default. With the key, only "1" makes it true.
        if(params.containsKey("okbtn")) {
            np.okBtn = params.getString("okbtn").equals("1");
        }

        // we do not show notification if token is empty
        SharedPreferences storePreferences = getSharedPreferences("store", Context.MODE_PRIVATE);
        String authToken = storePreferences.getString("token", "");
        Log.d(TAG, "Token present:" + !authToken.isEmpty());
        // With no token the method returns here, after any VPN stop has already been requested.
        if (authToken.isEmpty()) {
            return;
        }

        Application app = (Application) getApplication();
        NotificationUtils notifUtils = new NotificationUtils(app.getPreferences(), this);

        notifUtils.generateNotification(np);
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running. If there is no management
     * interface nothing is stopped, but the service is still unbound. The binding is the
     * application's, so it outlives this service, which stops once the push is handled.
     */
    private final void stopVpn() {
        final Context app = getApplicationContext();
        app.bindService(new Intent(app, OpenVPNService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                OpenVPNService s = ((OpenVPNService.LocalBinder)service).getService();
                if (s.getManagement() != null) {
                    s.getManagement().stopVPN(true);
                }
                app.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onHandleIntent(Intent intent) {

        Log.d(TAG, "onHandleIntent: ");
        System.out.println("Push received ");
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Every push releases the wake lock held by GcmBroadcastReceiver, a message once it is
        // handled.
        if (!extras.isEmpty())
        {  // has effect of unparcelling Bundle
            /*
            * Filter messages based on message type; any other message types
            * are ignored.
            */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
            {
                // Error and deleted messages are only reported through the GCM notification.
                mNotifications.showGCM("Send error: " + extras.toString());
                GcmBroadcastReceiver.completeWakefulIntent(intent);
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
            {
                mNotifications.showGCM("Deleted messages on server: " + extras.toString());
                GcmBroadcastReceiver.completeWakefulIntent(intent);
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
            {
                final IabHelper abHelper = MainActivity.getAbHelper(this);

                // If billing setup is already done, the message is handled right away on this
                // worker thread. Otherwise setup finishes asynchronously and the handling moves
                // into its callback. That callback runs on a new thread because showNotification blocks on
                // image downloads, and it runs whatever the setup result. In the second case
                // onHandleIntent returns first, so the wake lock is held until that thread calls
                // completeWakefulIntent.
                if (abHelper.checkSetupDone()) {
                    showNotification(extras, abHelper);
                    MainActivity.freeAbHelper();
                    GcmBroadcastReceiver.completeWakefulIntent(intent);
                } else {
                    abHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        public void onIabSetupFinished(IabResult result) {
                            new Thread (new Runnable() {
                                public void run() {
                                    showNotification(extras, abHelper);
                                    MainActivity.freeAbHelper();
                                    GcmBroadcastReceiver.completeWakefulIntent(intent);
                                }
                            }).start();
                        }
                    });
                }

            }
            else
            {
                GcmBroadcastReceiver.completeWakefulIntent(intent);
            }
        }
        else
        {
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
