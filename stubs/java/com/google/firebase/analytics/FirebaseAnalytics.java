// Stand-in for Firebase's analytics SDK: logs the events and user properties sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "event " + name + " " + params);
    }

    public void setUserProperty(String name, String value) {
        Log.i(TAG, "user property " + name + "=" + value);
    }

    public static class Param {
        public static final String VALUE = "value";
        public static final String CURRENCY = "currency";
        public static final String TRANSACTION_ID = "transaction_id";
    }

    public static class Event {
        public static final String ECOMMERCE_PURCHASE = "ecommerce_purchase";
    }
}
