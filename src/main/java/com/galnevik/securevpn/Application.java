/*
 * Application subclass that, on creation, stores itself in static context fields and builds the
 * app-wide helpers: analytics, the interstitial worker, preferences, notifications and the event
 * logger. Getters expose each helper. When the UI goes to the background, preferences are saved
 * and a delayed task is posted. Analytics trackers are cached per TrackerName, and sendEvent uses
 * APP_TRACKER, which exists only after the two-argument getTracker has created it.
 */
package com.galnevik.securevpn;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galnevik.securevpn.adv.InterstitialWorker;

import java.util.HashMap;

public final class Application extends android.app.Application {

    /**
     * Delay in milliseconds for the task posted in onTrimMemory.
     */
    private static final int KILL_DELAY = 400;

    /**
     * Both static contexts are null until onCreate runs.
     */
    public static Context context;
    private static Context mContext;
    private final Application me = this;
    /**
     * Bound to the looper of the thread that constructs the Application.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mKillTask = new Runnable() {
        @Override
        public void run() {
        }
    };
    private InterstitialWorker mInterstitialWorker = null;
    private FirebaseAnalytics mFirebaseAnalytics = null;
    private PreferencesManager mPreferencesManager = null;
    private NotificationsManager mNotificationsManager = null;
    private AppEventsLogger mAppEventLogger = null;

    /**
     * One tracker per name, accessed only through the synchronized getters.
     */
    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    public void onCreate() {
        super.onCreate();
        context = this;
        mContext = getApplicationContext();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mInterstitialWorker = new InterstitialWorker(mContext);

        mPreferencesManager = new PreferencesManager(mContext);
        // Preferences must exist first because the notifications manager is built from them.
        mNotificationsManager = new NotificationsManager(mPreferencesManager, mContext);

        AppEventsLogger.activateApp(this);
        mAppEventLogger = AppEventsLogger.newLogger(this);
    }

    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the level meaning all UI is hidden saves preferences; other trim levels only reach
        // super.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            mPreferencesManager.save();
            mHandler.postDelayed(mKillTask, KILL_DELAY);
        }
    }

    public final PreferencesManager getPreferences() {
        return mPreferencesManager;
    }

    public final NotificationsManager getNotifications() {
        return mNotificationsManager;
    }

    public final FirebaseAnalytics getFirebaseAnalytics() {
        return mFirebaseAnalytics;
    }

    public final AppEventsLogger getAppEventsLogger() {
        return mAppEventLogger;
    }

    public static Context getAppContext() {
        return context;
    }

    public static final Context getContext() {
        return mContext;
    }

    public final InterstitialWorker getInterstitialWorker() {
        return mInterstitialWorker;
    }

    synchronized public Tracker getTracker(TrackerName trackerName, String id) {
        // The first call for a name creates the tracker with the given id; later calls return the
        // cached tracker and ignore id.
        if (!mTrackers.containsKey(trackerName)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = analytics.newTracker(id);
            t.enableAutoActivityTracking(true);
            t.enableAdvertisingIdCollection(true);
            mTrackers.put(trackerName, t);
        }
        return mTrackers.get(trackerName);
    }

    public synchronized Tracker getTracker(TrackerName trackerName) {
        // Returns null until the two-argument overload has created this tracker.
        return mTrackers.get(trackerName);
    }

    // Analytics counters
    public static void sendEvent(Activity activity, String category, String event, String label) {
        // A null activity sends nothing; the tracker looked up below is null if APP_TRACKER was
        // never created.
        if (activity == null) return;
        Application application = (Application) activity.getApplication();
        Tracker tracker = application.getTracker(TrackerName.APP_TRACKER);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category).
                        setAction(event).
                        setLabel(label).
                        build());
    }

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }
}
