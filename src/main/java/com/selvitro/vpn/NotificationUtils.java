/*
 * Turns a NotificationsParams into a posted notification. It downloads the large icon and an
 * optional promo image over HTTP, scales the icon to the screen density, and saves the promo as a
 * JPEG in the app's files directory. It then posts a notification that opens MainActivity, passing
 * the file name and flags as extras. mLastId serves as the notification id, the PendingIntent
 * request code and the number in the promo file name, and rises by one after each post. Downloads
 * retry for hours, so generateNotification blocks its calling thread.
 */
package com.selvitro.vpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;

import com.galnevik.securevpn.gui.MainActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class NotificationUtils {

    public static final String NOTIFICATION_ID_KEY = "notifid";
    public static final String OK_BTN = "OK_BTN";
    public static final String IS_PROMO_PRICES_KEY = "promoprices";
    public static final String PROMO_IMG_FILENAME = "promo";
    static final String NOTIFICATION_TAPE_VAL_EXTDNL = "extanded";
    static final String NOTIFICATION_TYPE = "notifid";
    static final String NOTIFICATION_TAPE_VAL_DOWNLOAD = "base";
    private Context mContext;
    private final PreferencesManager mPreferences;
    /**
     * Lives only in this instance, starting at 0 for each new NotificationUtils.
     */
    private int mLastId = 0;

    NotificationUtils(PreferencesManager mPreferences, Context mContext) {

        if (mPreferences == null || mContext == null) {
            throw new IllegalArgumentException();
        }

        this.mContext = mContext;
        this.mPreferences = mPreferences;
    }

    private String getPromoImageFileName() {
        // With mLastId 3 this gives promo_3.jpg, matching the id of the notification about to be
        // posted.
        return PROMO_IMG_FILENAME + "_" + mLastId + ".jpg";
    }

    void generateNotification(NotificationsParams params) {

        // Checked before any download, so suppressed notifications cost no network traffic.
        if (mPreferences.getSupressNotifications()) {return;}

        Bitmap largeIcon = getBMP(params.lageIcon);
        // Sizes are in pixels per density bucket; any density not listed, such as 420 dpi, keeps
        // 232.
        int largeIconSize = 232, iconDensity = mContext.getResources().getDisplayMetrics().densityDpi;
        if (iconDensity == DisplayMetrics.DENSITY_LOW) largeIconSize = 45;
        else if (iconDensity == DisplayMetrics.DENSITY_MEDIUM) largeIconSize = 58;
        else if (iconDensity == DisplayMetrics.DENSITY_HIGH) largeIconSize = 88;
        else if (iconDensity == DisplayMetrics.DENSITY_XHIGH) largeIconSize = 116;
        else if (iconDensity == DisplayMetrics.DENSITY_XXHIGH) largeIconSize = 174;
        // Without an icon nothing is posted, the promo is never fetched and mLastId is not
        // advanced.
        if (largeIcon == null) {return;}
        largeIcon = Bitmap.createScaledBitmap(largeIcon, largeIconSize, largeIconSize, true);
        // Copies the full largeIconSize square out of the scaled bitmap.
        largeIcon = Bitmap.createBitmap(largeIcon, 0, 0, largeIconSize, largeIconSize);



        String imageFile = "";
        // A promo that fails to download leaves imageFile empty, and the notification is still
        // posted.
        if (!params.promo.isEmpty()) {
            Bitmap promo = getBMP(params.promo);
            if (promo != null) {
                imageFile = getPromoImageFileName();
                saveImage(promo, new File(mContext.getFilesDir(), imageFile));
            }
        }

        showNotification(largeIcon, params, imageFile, params.okBtn);
        // Incremented after posting, so the first notification uses id 0 and promo_0.jpg.
        mLastId++;
    }



    private void showNotification(Bitmap largeIcon, NotificationsParams params, String imageFile, boolean okBtn) {
        Intent intent = new Intent(mContext, MainActivity.class);
        // Extras do not affect PendingIntent matching, so the notification id is the request
        // code: each notification keeps its own PendingIntent and extras.
        intent.putExtra(NOTIFICATION_ID_KEY, new Random().nextInt(10000));
        intent.putExtra(PROMO_IMG_FILENAME, imageFile);
        intent.putExtra(OK_BTN, okBtn);
        intent.putExtra(IS_PROMO_PRICES_KEY, params.promoPrices);
        Log.i("ERROR", "okbtn:"+okBtn);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(mContext);
        nb.setAutoCancel(true);
        nb.setContentTitle(mContext.getResources().getString(R.string.app_name));
        nb.setOnlyAlertOnce(false);
        nb.setTicker(params.message);
        nb.setOngoing(false);
        nb.setDefaults(Notification.DEFAULT_ALL);
        nb.setSmallIcon(R.drawable.ic_notify_securevpn);
        nb.setLargeIcon(largeIcon);
        nb.setContentText(params.message);
        nb.setContentIntent(PendingIntent.getActivity(mContext, mLastId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        nb.setWhen(System.currentTimeMillis());
        Log.d("DEBUG", "" + mLastId);

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Same number as the request code above; a second instance counting from 0 again replaces
        // an earlier notification with the same id.
        notificationManager.notify(mLastId, nb.build());
    }

    // Retries every 5 minutes until the image is loaded, the attempts run out, the address is
    // malformed or the thread is interrupted
    private Bitmap getBMP(String url) {
        boolean isDone = false;
        Bitmap bmp = null;
        int tryCount = 0;
        do {
            HttpURLConnection urlConnection = null;
            try {
                URL result = new URL(url);
                urlConnection = (HttpURLConnection) result.openConnection();
                // decodeStream gives null for data that is not an image; isDone is still set, so
                // that null is returned without retrying.
                bmp = BitmapFactory.decodeStream(new BufferedInputStream(urlConnection.getInputStream()));
                isDone = true;
                // In a do-while, continue jumps to the loop condition after finally has
                // disconnected, so a success skips the sleep.
                continue;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // A malformed address cannot succeed later, so it ends the loop at once.
                break;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            try {
                TimeUnit.MINUTES.sleep(5);
                tryCount++;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        } while (!isDone && tryCount < 864 && bmp == null);

        return bmp;
    }

    private void saveImage(Bitmap bmp, File path) {
        try {
            FileOutputStream fos = new FileOutputStream(path);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();


        } catch (Exception e) {
            // A failure is only logged; the file name is still passed on in the intent, so readers
            // must check that the file exists.
            e.printStackTrace();
            Log.d("DEBUG", "Error saving ad image");
        }
    }

    static class NotificationsParams {
        public String message = "";
        public String lageIcon = "";
        /**
         * An empty promo means no promo image is downloaded or saved.
         */
        public String promo = "";
        public boolean okBtn = false;
        public boolean disconnect = false;
        public int promoPrices;
    }

}
