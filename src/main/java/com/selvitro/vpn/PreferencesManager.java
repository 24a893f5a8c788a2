/*
 * Keeps four boolean flags in memory, loaded once from the private "preferences" SharedPreferences
 * file in the constructor. Setters change only the in-memory AtomicBoolean, which any thread may
 * read or write. Nothing reaches storage until save() queues a write of all four flags on a
 * background thread.
 */
package com.selvitro.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PreferencesManager {

    private static final int LOG_LEVEL = Log.WARN;
    private static final String LOG_TAG = "Preferences manager";

    private static final Locale DEFAULT_LOCALE = Locale.getDefault();

    /**
     * Static and single-threaded, so saves from every instance run one at a time in the order
     * queued.
     */
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();

    private static final String DEFAULT_SHARED_PREFERENCES = "preferences";
    private static final int MODE_SHARED_PREFERENCES = Context.MODE_PRIVATE;

    private static final String PREF_SUPRESS_NOTIFICATIONS = "supress_notifications";
    private static final String PREF_RATED = "rated";
    private static final String PREF_SHARED = "shared";
    private static final String PREF_IS_PREMIUM = "premium";


    private final SharedPreferences mSharedPreferences;

    private final AtomicBoolean mSupressNotifications;
    private final AtomicBoolean mRated;
    private final AtomicBoolean mShared;
    private final AtomicBoolean mPremium;



    public PreferencesManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        this.mSharedPreferences = context.getSharedPreferences(DEFAULT_SHARED_PREFERENCES, MODE_SHARED_PREFERENCES);

        // A key never written reads as false.
        this.mSupressNotifications = new AtomicBoolean(this.mSharedPreferences.getBoolean(
                PREF_SUPRESS_NOTIFICATIONS, false));
        this.mRated = new AtomicBoolean(this.mSharedPreferences.getBoolean(
                PREF_RATED, false));
        this.mShared = new AtomicBoolean(this.mSharedPreferences.getBoolean(
                PREF_SHARED, false));
        this.mPremium = new AtomicBoolean(this.mSharedPreferences.getBoolean(
                PREF_IS_PREMIUM, false));

    }

    public final void save() {
        EXECUTOR_SERVICE.execute(new Runnable() {
            @Override
            public void run() {
                // Values are read when the task runs, not when save() was called, so a setter
                // called in between is included. commit returns false on failure; then only a
                // warning is logged, memory keeps the values and the next save() writes them
                // again.
                if (!mSharedPreferences.edit()
                        .putBoolean(PREF_SUPRESS_NOTIFICATIONS, mSupressNotifications.get())
                        .putBoolean(PREF_RATED, mRated.get())
                        .putBoolean(PREF_SHARED, mShared.get())
                        .putBoolean(PREF_IS_PREMIUM, mPremium.get())
                        .commit()) {
                    Log.println(LOG_LEVEL, LOG_TAG, "Can't save preferences.");

                }
            }
        });
    }


    public final boolean getSupressNotifications() {

        // NotificationUtils and NotificationsManager check this before posting; it is the
        // in-memory value, even before it is saved.
        return this.mSupressNotifications.get();
    }


    public final void setSupressNotifications(boolean value) {
        // Held in memory only until the next save().
        this.mSupressNotifications.set(value);
    }


    public final boolean getRated() {
        return this.mRated.get();
    }

    public final void setRated(boolean value) {
        this.mRated.set(value);
    }



    public final boolean getShared() {
        return this.mShared.get();
    }

    public final void setShared(boolean value) {
        this.mShared.set(value);
    }

    public final boolean getPremium() {
        return this.mPremium.get();
    }

    public final void setPremium(boolean value) {
        this.mPremium.set(value);
    }



}
