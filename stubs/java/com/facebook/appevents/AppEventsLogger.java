// Stand-in for the Facebook SDK's app events: keeps and logs app activations and the events sent.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";
    private static final List<Event> sEvents = new ArrayList<>();
    private static int sActivations;

    /** An event as sent. */
    public static final class Event {
        public final String name;
        public final double valueToSum;
        public final Bundle parameters;

        Event(String name, double valueToSum, Bundle parameters) {
            this.name = name;
            this.valueToSum = valueToSum;
            this.parameters = parameters;
        }
    }

    private AppEventsLogger() {
    }

    public static synchronized void activateApp(Context context) {
        sActivations++;
        Log.i(TAG, "app activated: " + context.getPackageName());
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        synchronized (AppEventsLogger.class) {
            sEvents.add(new Event(eventName, valueToSum, parameters == null ? null : new Bundle(parameters)));
        }
        Log.i(TAG, "event " + eventName + " " + valueToSum + " " + parameters);
    }

    public static synchronized int getActivationCount() {
        return sActivations;
    }

    /** The events sent so far by all loggers, oldest first. */
    public static synchronized List<Event> getLoggedEvents() {
        return new ArrayList<>(sEvents);
    }
}
