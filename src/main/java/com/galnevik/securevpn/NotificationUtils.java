/*
 * Turns push message fields into a posted notification. generateNotification fetches the large
 * icon by URL and scales it to a size chosen from screen density. It then optionally fetches the
 * promo image and saves it as promo_<id>.jpg in the files directory, and showNotification posts
 * the result under id mLastId. Tapping opens the link in a viewer or, when there is no link, opens
 * MainActivity with the promo file name and other fields as extras. getBMP blocks and retries for
 * hours on failure, so generateNotification must run off the main thread.
 */
package com.galnevik.securevpn;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import android.support.v4.app.NotificationCompat;

import com.selvitro.vpn.R;
import com.galnevik.securevpn.gui.MainActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.TimeUnit;

// this class is used to generate notification on getting push messages.

public class NotificationUtils {
    /**
     * Same key string as NOTIFICATION_ID_KEY.
     */
    static final String NOTIFICATION_TYPE = "notifid";
    static final String NOTIFICATION_TAPE_VAL_DOWNLOAD = "base";
    static final String NOTIFICATION_TAPE_VAL_EXTDNL = "extanded";
    public static final String OK_BTN = "OK_BTN";
    public static final String PROMO_IMG_FILENAME = "promo";
    public static final String NOTIFICATION_ID_KEY = "notifid";
    public static final String ANALYTICS_VALUES = "analytics_values";
    public static final String IS_PROMO_PRICES_KEY = "promoprices";

    /**
     * A plain holder filled by the push receivers. Every String field except type starts as an
     * empty string, and promoPrices stays 0 unless it is set.
     */
    static class NotificationsParams {
        public String message = "";
        public String lageIcon = "";
        public String promo = "";
        public boolean okBtn = false;
        public  boolean disconnect = false;
        public String type = null;
        public String link = "";
        public int promoPrices;
    }

    private Context mContext;
    private final PreferencesManager mPreferences;
    /**
     * Serves as notification id, PendingIntent request code and promo file suffix. Both shown
     * callers build a new instance for each message, so on those paths it is 0.
     */
    private int mLastId = 0;

    NotificationUtils(PreferencesManager prefs, Context context) {
        if (null == prefs || null == context) {
            throw new IllegalArgumentException();
        }
        mContext = context;
        mPreferences = prefs;
    }

    private String getPromoImageFileName() {
        // For example, promo_0.jpg for an instance's first notification; a later image with the
        // same id overwrites the file.
        return PROMO_IMG_FILENAME+"_"+mLastId+".jpg";
    }

    /**
     * this method publishes notification
     */
    void generateNotification(final NotificationsParams params) {
        Bitmap largeIcon = getBMP(params.lageIcon);

        //we get image 58x58dp, then set it to resource commonIcon
        Bitmap commonIcon = null;
        //screen dpi
        int dpi = this.mContext.getResources().getDisplayMetrics().densityDpi;
        // 58 is the 58dp size at medium density (160 dpi); 232 = 58 × 4 is kept for any density
        // not matched below.
        int iconMeasure = 232;

        // scale image
        if (dpi == DisplayMetrics.DENSITY_LOW) 
            iconMeasure = 45;
         else if (dpi == DisplayMetrics.DENSITY_MEDIUM) 
            iconMeasure = 58;
         else if (dpi == DisplayMetrics.DENSITY_HIGH) 
            iconMeasure = 88;
         else if (dpi == DisplayMetrics.DENSITY_XHIGH) 
            iconMeasure = 116;
         else if (dpi == DisplayMetrics.DENSITY_XXHIGH)
            iconMeasure = 174;

        // No icon could be fetched: no notification is shown.
        if (largeIcon == null) {
            return;
        }
        Bitmap scaledIcon = Bitmap.createScaledBitmap(largeIcon, iconMeasure, iconMeasure, true);
        commonIcon = Bitmap.createBitmap(scaledIcon, 0, 0, iconMeasure, iconMeasure);

        if (commonIcon == null) {
            return;
        }

        String imgFilename = "";
        // The promo image is optional. If it is empty or cannot be fetched, imgFilename stays
        // empty and the notification is still shown.
        if (!params.promo.isEmpty()) {
            Bitmap mainImage = getBMP(params.promo);

            //save promo image to internal memory, create file path object
            if (mainImage != null) {
                imgFilename = getPromoImageFileName();
                File imgFile = new File(mContext.getFilesDir(), imgFilename);
                saveImage(mainImage, imgFile);
            }
        }

        showNotification(commonIcon, params, imgFilename, params.okBtn);
        // Incremented after posting, so this instance's next notification gets its own id, request
        // code and file name.
        mLastId++;
    }

    private void showNotification(Bitmap largeIcon, final NotificationsParams params, String imgFilename, boolean okBtnOnMainImage)
    {
        Intent appConnect = null;
        // Without a link, a tap opens MainActivity with the promo details. With a link, it opens
        // the URI with ACTION_VIEW and carries none of those extras.
        if (TextUtils.isEmpty(params.link)) {
            appConnect = new Intent(mContext, MainActivity.class);
            // A random value from 0 to 9999 under the key notifid, unrelated to mLastId.
            appConnect.putExtra(NOTIFICATION_ID_KEY, new Random().nextInt(10000));
            appConnect.putExtra("promo", imgFilename);
            appConnect.putExtra(OK_BTN, okBtnOnMainImage);
            appConnect.putExtra(IS_PROMO_PRICES_KEY, params.promoPrices);
            appConnect.putExtra(ANALYTICS_VALUES, params.type);
        } else {
            appConnect = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(params.link));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setAutoCancel(true);
        builder.setContentTitle(mContext.getResources().getString(R.string.app_name));
        builder.setOnlyAlertOnce(false);
        builder.setTicker(params.message);
        builder.setOngoing(false);
        // DEFAULT_ALL asks for the default sound, vibration and lights.
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setSmallIcon(R.drawable.ic_notify_securevpn);
        builder.setLargeIcon(largeIcon);

        builder.setContentText(params.message);
        // The notification id is the request code, so each shown notification keeps its own
        // PendingIntent and extras; posting again under the same id updates both.
        builder.setContentIntent(
                PendingIntent.getActivity(mContext, mLastId, appConnect,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setWhen(System.currentTimeMillis());

        Log.d("DEBUG", "" + mLastId);
        NotificationManager mng = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under an id that is already showing replaces that notification.
        mng.notify(mLastId, builder.build());
    }


    // this function returns bmp file by url
    private Bitmap getBMP(String str_url) {
        // On failure it sleeps 5 minutes and retries, up to 864 attempts (864 × 5 min = 72 hours),
        // blocking the calling thread. A malformed address, or an interrupt during the sleep, ends
        // the retries and gives null. If decodeStream returns null without throwing, the loop still
        // ends because finised is set.
        URL url;
        Bitmap bmp = null;
        boolean finised = false;
        int numOfattempts = 0;
        // numOfattempts counts only failures; after the 864th failed attempt the loop ends with
        // bmp still null.
        do {
            HttpURLConnection connection = null;
            try {
                url = new URL(str_url);
                connection = (HttpURLConnection) url.openConnection();
                bmp = BitmapFactory.decodeStream(new BufferedInputStream(connection.getInputStream()));
                finised = true;
            } catch(MalformedURLException e) {
                break;
            } catch(Exception e) {
                // after 5 minutes we make another attempt
                try {
                    TimeUnit.MINUTES.sleep(5);
                    numOfattempts++;
                } catch (InterruptedException e1) {
                    // Restores the interrupt flag that sleep cleared, so the caller can still see
                    // the interrupt.
                    Thread.currentThread().interrupt();
                    break;
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } while ((!finised) && (numOfattempts < 864) && bmp == null);


        return bmp;
    }

    // save image to file
    private void saveImage(Bitmap finalBitmap, File imgFile) {
        try {
            FileOutputStream out = new FileOutputStream(imgFile);
            // 100 is the highest JPEG quality; FileOutputStream truncates any existing file before
            // this write.
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch(Exception e) {
            // A failure is only logged. The notification still carries the file name even if the
            // file was not written.
            e.printStackTrace();
            Log.d("DEBUG", "Error saving ad image");
        }
   }
}
