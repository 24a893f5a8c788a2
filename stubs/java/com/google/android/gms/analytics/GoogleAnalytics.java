// Stand-in for Google Play services' analytics SDK: makes trackers.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) sInstance = new GoogleAnalytics();
        return sInstance;
    }

    /**
     * Its trackers send nothing to Google Analytics.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
