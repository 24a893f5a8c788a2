package com.galnevik.securevpn;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Obtains a push registration id, reports it to the server and caches it in preferences together
 * with the app version code.
 */
public class FCMHelper
{
    static final String TAG = "SecureVpn_GCM";
    private Context mContext;
    /**
     * GCM sender ID (the project number from the API Console).
     */
    private String SENDER_ID = "YOUR_SENDER_ID";

    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    // GoogleCloudMessaging instance variable named gcm.
    private GoogleCloudMessaging gcm;

    private AtomicInteger msgId = new AtomicInteger();

    private String mBaseUrl;

    public FCMHelper(Context context, String urlRoot) {
        mContext = context;
        mBaseUrl = urlRoot;

    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    public static boolean checkPlayServices(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // The context must be an Activity here for the cast to succeed; the dialog uses
                // PLAY_SERVICES_RESOLUTION_REQUEST as its request code.
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    public void checkAndReg(String token, OnGCMRegistrationComlete listener)
    {
        gcm = GoogleCloudMessaging.getInstance(mContext);
        String regid = getRegistrationId();
        // Empty means no cached id, or one saved under another app version, so a new one is
        // requested; otherwise the cached id goes to the listener at once.
        if (regid.isEmpty()) {
            Log.e("PUSH", "no reg id");
            registerInBackground(token, listener);
        }
        else if (listener != null) {
            Log.e("PUSH", "no sent to server");
            listener.onRegistrationCompete(regid);
        }
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID or the app version has changed.
     */
    private String getRegistrationId() {
        final SharedPreferences prefs = getGCMPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(mContext);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences() {
        // Must use the same file name as storeRegistrationId, or stored ids are never found.
        return mContext.getSharedPreferences("n",
                Context.MODE_PRIVATE);
    }
    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(@NonNull Context context) {
        try {
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.

     * @param regId registration ID
     */
    private static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = context.getSharedPreferences("n", Context.MODE_PRIVATE);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, blocking the calling thread until done.
        editor.commit();
    }
    private void registerInBackground(final String token, final OnGCMRegistrationComlete listener)
    {
        // Created on the calling thread, which therefore needs a Looper; the listener is called
        // back on that thread.
        final Handler handler = new Handler();
        new Thread(() -> {
            String msg = "";
            try {
                String regid = InstanceID.getInstance(mContext.getApplicationContext()).getToken(SENDER_ID,
                                GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);


                // Send the registration ID to the server.
                sendRegistrationIdToBackend(token, regid, mBaseUrl, mContext);
                // msg stays empty when getToken throws, so the listener then receives an empty
                // string.
                msg = regid;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            final String id = msg;
            handler.post(() -> {
                if (listener != null) {
                    listener.onRegistrationCompete(id);
                }
            });
        }).start();
    }

    /**
     * Sends the registration ID to the server over HTTP and stores it locally on success.
     */
    public static void sendRegistrationIdToBackend(String token, String regId, String baseUrl, Context context)
    {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(baseUrl + "reg-push?token=" + token + "&push_token=" + regId + "&brand=1");
            // Only host and path are logged, keeping the query with both tokens out of the log.
            Log.e(TAG, "Connection URL: " + url.getHost() + url.getPath());
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            Log.e("PUSH", "gcm registered on server " + urlConnection.getResponseCode());
            // The id is stored only on HTTP 200, so any other answer leads to a fresh registration
            // on the next check.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Server response: " + urlConnection.getResponseMessage());
            } else {
                Log.i(TAG, "Server response: " + urlConnection.getResponseMessage());
                storeRegistrationId(context, regId);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("PUSH", "Exception", e);
        } finally {
            // Released whether the request succeeded or threw.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    public interface OnGCMRegistrationComlete
    {
        /**
         * Called with an empty string when the token request failed.
         */
        void onRegistrationCompete(String regId);
    }
}
