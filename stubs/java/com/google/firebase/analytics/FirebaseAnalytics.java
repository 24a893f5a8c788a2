// Stand-in for Firebase's analytics SDK: keeps and logs the events and user properties sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static Context sContext;
    private static FirebaseAnalytics sInstance;
    private final List<Pair<String, Bundle>> mEvents = new ArrayList<>();
    private final Map<String, String> mUserProperties = new HashMap<>();

    private FirebaseAnalytics() {
    }

    /** One instance per application. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sContext != app) {
            sInstance = new FirebaseAnalytics();
            sContext = app;
        }
        return sInstance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        mEvents.add(Pair.create(name, params == null ? null : new Bundle(params)));
        Log.i(TAG, "event " + name + " " + params);
    }

    public synchronized void setUserProperty(String name, String value) {
        mUserProperties.put(name, value);
        Log.i(TAG, "user property " + name + "=" + value);
    }

    /** The events logged so far (name, parameters), oldest first. */
    public synchronized List<Pair<String, Bundle>> getLoggedEvents() {
        return new ArrayList<>(mEvents);
    }

    public synchronized Map<String, String> getUserProperties() {
        return new HashMap<>(mUserProperties);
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
