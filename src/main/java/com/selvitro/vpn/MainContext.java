/*
 * Application subclass that builds the app-wide helpers once in onCreate and hands them out
 * through getters: an InterstitialWorker, a PreferencesManager, and a NotificationsManager that is
 * given that same PreferencesManager. It publishes itself through a static context field and saves
 * preferences when the UI goes to the background. It also keeps one analytics Tracker per
 * TrackerName, created lazily. Getters return null until onCreate has run.
 */
package com.selvitro.vpn;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galnevik.securevpn.adv.InterstitialWorker;

import java.util.HashMap;

public class MainContext extends Application {

    public static Context context;
    private InterstitialWorker mInterstitialWorker = null;
    private PreferencesManager mPreferencesManager = null;
    private NotificationsManager mNotificationsManager = null;

    public void onCreate() {
        super.onCreate();
        // The static field is set before the helpers are built, so getAppContext works from the
        // start of onCreate.
        MainContext.context = this;
        mInterstitialWorker = new InterstitialWorker(this.getApplicationContext());
        mPreferencesManager = new PreferencesManager(this.getApplicationContext());
        // Built after mPreferencesManager because it takes it as an argument.
        mNotificationsManager = new NotificationsManager(mPreferencesManager, this.getApplicationContext());
    }

    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        switch (level) {
            // Only the UI-hidden level saves; other trim levels leave unsaved preference changes
            // in memory.
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                mPreferencesManager.save();
        }
    }

    public final PreferencesManager getPreferences() {

        return this.mPreferencesManager;
    }

    public final NotificationsManager getNotifications() {

        return this.mNotificationsManager;
    }

    public static Context getAppContext() {
        return context;
    }

    public final InterstitialWorker getInterstitialWorker() {
        return this.mInterstitialWorker;
    }



    //Google analytics

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    synchronized public Tracker getTracker(TrackerName trackerName, String UAKEY) {
        // The first call for a name creates and stores the tracker; later calls return that
        // tracker and ignore UAKEY, even a different one.
        if (!mTrackers.containsKey(trackerName)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = analytics.newTracker(UAKEY);
            t.enableAutoActivityTracking(true);
            t.enableAdvertisingIdCollection(true);
            mTrackers.put(trackerName, t);

        }
        return mTrackers.get(trackerName);
    }


    /**
     * Never creates a tracker. Returns null for any id not first set up through
     * getTracker(trackerName, UAKEY).
     */
    synchronized public Tracker getTracker(TrackerName trackerName) {
        return mTrackers.get(trackerName);
    }

    public static void sendEvent(Activity activity, String ecategory, String eaction, String elabel) {
        // Expects APP_TRACKER to have been created earlier by the two-argument getTracker, and the
        // activity's Application to be a MainContext.
        Tracker t = ((MainContext) activity.getApplication()).getTracker(TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder().setCategory(ecategory).setAction(eaction).setLabel(elabel).build());
    }
}
