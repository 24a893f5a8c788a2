// Stand-in for Google Play services' analytics SDK: a tracker that keeps and logs the hits sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private static final String TAG = "Analytics";
    private final String mTrackingId;
    private final List<Map<String, String>> mSentHits = Collections.synchronizedList(new ArrayList<>());

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void send(Map<String, String> hit) {
        mSentHits.add(new HashMap<>(hit));
        Log.i(TAG, mTrackingId + " hit " + hit);
    }

    /** The hits sent so far, oldest first. */
    public List<Map<String, String>> getSentHits() {
        synchronized (mSentHits) {
            return new ArrayList<>(mSentHits);
        }
    }
}
