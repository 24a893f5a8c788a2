/*
 * Loads and shows an AdMob interstitial ad on demand. The constructor initializes the Mobile Ads
 * SDK, creates the ad, and registers this object both as the ad's listener and as the callback of
 * its own Handler. Queued loads go through a WHAT_LOAD message handled in handleMessage, so
 * setAllowed can cancel pending ones. Closing an ad notifies Callbacks and loads the next one, and
 * a failed load schedules a delayed retry up to a fixed count.
 */
package com.galnevik.securevpn.adv;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.selvitro.vpn.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The worker upload an interstitial ad manually by timer or external
 * calls and show that.
 */
public final class InterstitialWorker extends AdListener implements Handler.Callback {
    private static final String TAG = "InterstitialWorker";
    private static final int LOG_LEVEL = Log.WARN;

    private static final int AD_UNIT_ID_STRING_RESOURCE = R.string.ad_unit_id_interstitial;

    private static final Locale DEFAULT_LOCALE = Locale.getDefault();

    /**
     * Receives notifications about the interstitial ad.
     */
    public interface Callbacks {
        /**
         * Raises when an ad has been closed
         */
        void onAdClosed(final InterstitialWorker worker);
    }

    private static final int WHAT_LOAD = 0;

    private final InterstitialAd mInterstitialAd;
    private final Handler mHandler;
    private Callbacks mCallbacks = null;
    private String mDeviceId;

    private boolean isAllowed = false;
    private boolean firstRun = true;

    public InterstitialWorker(final Context context) {
        super();

        if (context == null) throw new IllegalArgumentException();  // todo message

        MobileAds.initialize(context, context.getString(AD_UNIT_ID_STRING_RESOURCE));  //initialize the Mobile Ads SDK.

        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(context.getString(AD_UNIT_ID_STRING_RESOURCE));
        mInterstitialAd.setAdListener(this);

        // The Handler binds to the Looper of the constructing thread, so the worker must be
        // created on a thread that has one, and queued loads run on that thread.
        mHandler = new Handler(this);


    }

    private final void load() {

        final AdRequest.Builder builder = new AdRequest.Builder();  // create instance of AdRequest.Builder
        // A test device is added only when mDeviceId is neither null nor empty.
        if (!TextUtils.isEmpty(mDeviceId)) builder.addTestDevice(mDeviceId);  // add test device ID to the AdRequest.Builder instance, if one is set

        try {                                                        //  Note: Call loadAd() from main thread.
            mInterstitialAd.loadAd(builder.build());                 //  builder.build() - create a AdRequest from the Builder
        } catch (Exception exc) {
            // Exceptions from loadAd are only logged, so they never reach handleMessage,
            // onAdClosed or any other caller of load().
            Log.println(Log.ERROR, "ADS EXCEPTION", exc.getLocalizedMessage());
        }
    }

    public final void setCallbacks(final Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();

        // The listener is notified before the next load begins.
        if (mCallbacks != null) mCallbacks.onAdClosed(this);

        // This calls load() directly, without checking isAllowed, so a fresh ad can be ready for
        // the next show().
        load();
    }

    /**
     * Counts retries scheduled after failed loads.
     */
    private int mAttemptCounter = 0;

    private static final long RELOAD_BY_FAIL_INTERVAL_DURATION = 1;
    private static final TimeUnit RELOAD_BY_FAIL_INTERVAL_UNITS = TimeUnit.SECONDS;
    private static final int MAX_NUMBER_LOAD_ATTEMPTS = 5;

    @Override
    public void onAdFailedToLoad(final int reason) {
        super.onAdFailedToLoad(reason);

        final String status;
        switch (reason) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                status = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                status = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                status = "Network error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                status = "No fill";
                break;
            default:
                status = "inknown error";
        }
        // For example, reason ERROR_CODE_NO_FILL logs "Can't load ad! Error message: No fill;
        // error code: 3." at WARN priority.
        Log.println(LOG_LEVEL, TAG, String.format(DEFAULT_LOCALE, "Can't load ad! Error message: %s; error code: %d.", status, reason));

        // With the cap at 5, the first five failures each schedule a retry and later failures only
        // log.
        if(mAttemptCounter == MAX_NUMBER_LOAD_ATTEMPTS) return;
        mAttemptCounter++;

        // One second converts to a delay of 1000 ms.
        mHandler.sendEmptyMessageDelayed(WHAT_LOAD, TimeUnit.MILLISECONDS.convert(RELOAD_BY_FAIL_INTERVAL_DURATION, RELOAD_BY_FAIL_INTERVAL_UNITS));
    }

    public final void setAllowed(final boolean allowed) {
        // The firstRun flag makes the first call always apply, even setAllowed(false) while
        // isAllowed is already false; after that, repeating the current value does nothing.
        if (!firstRun && isAllowed == allowed) return;
        firstRun = false;

        isAllowed = allowed;

        if (isAllowed) {
            // A load is queued only when no ad is loaded or loading, so enabling twice never
            // stacks requests.
            if (!mInterstitialAd.isLoaded() && !mInterstitialAd.isLoading()) mHandler.sendEmptyMessage(WHAT_LOAD);
        }

        // Removing WHAT_LOAD messages also cancels retries queued by onAdFailedToLoad.
        if (!isAllowed) mHandler.removeMessages(WHAT_LOAD);
    }

    public final boolean show() {
        // Returns false without showing when ads are disallowed or no ad has finished loading.
        if (isAllowed && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            return true;
        } else
            return false;
    }

    @Override
    public boolean handleMessage(final Message msg) {
        switch (msg.what) {
            case WHAT_LOAD:
                load();

                return true;
            default:
                // Returning false lets the Handler fall back to its own handleMessage for other
                // message codes.
                return false;
        }
    }

    /**
     * Index i holds the hex digit for the nibble value i, from 0 to 15.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    private static final String md5ToString(byte[] bytes) {
        // Each byte takes two digits plus a colon, except the last: 16 bytes give 47 characters
        // such as "AB:CD:...".
        char[] hexChars = new char[bytes.length * 3 - 1];
        final char[] separator = ":".toCharArray();
        for (int j = 0; j < bytes.length; j++) {
            // Masking turns a signed byte like (byte) 0xAB, which is -85, into 171; then 171 >>> 4
            // = 10 gives 'A' and 171 & 0x0F = 11 gives 'B'.
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            if (j != bytes.length - 1) hexChars[j * 3 + 2] = separator[0];
        }

        return new String(hexChars);
    }

    private static final String md5(final String source) {
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            // The string is encoded with the platform default charset.
            md.update(source.getBytes());

            // A 16-byte MD5 digest becomes 32 uppercase hex characters.
            return bytesToHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();

            return "";
        }
    }

    private static final String bytesToHex(byte[] bytes) {
        // Two digits per byte with no separator: {0x0F, (byte) 0xA0} becomes "0FA0".
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }
}
