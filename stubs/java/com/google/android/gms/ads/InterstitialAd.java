// Stand-in for Google Play services' ads SDK and its ad service: loads at once and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {
    private static final String TAG = "InterstitialAd";
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private AdListener mListener;
    private boolean mLoading;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        mLoading = true;
        mMain.post(() -> {
            mLoading = false;
            mLoaded = true;
            Log.i(TAG, "ad loaded for " + mAdUnitId);
            if (mListener != null) mListener.onAdLoaded();
        });
    }

    public boolean isLoading() {
        return mLoading;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (!mLoaded) {
            Log.w(TAG, "show() called before the ad was loaded");
            return;
        }
        mLoaded = false;
        Log.i(TAG, "ad shown for " + mAdUnitId);
        // The real SDK calls onAdClosed only after the user dismisses the ad, but here both
        // callbacks follow at once.
        mMain.post(() -> {
            if (mListener != null) mListener.onAdOpened();
            if (mListener != null) mListener.onAdClosed();
        });
    }
}
