/*
 * Keeps four app settings in a private shared-preferences file and serves them from atomic fields
 * in memory. The constructor reads each value once; the getters and setters touch only the memory
 * copy. save() writes all four values back on one background thread that every instance shares, so
 * tasks from several save() calls run one after another in the order they were made. Settings
 * changed without a later save() are not written back to the file.
 */
package com.galnevik.securevpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Менеджер настроек программы.
 */
public final class PreferencesManager {
	/** Идентификатор типа лога. */
	private static final String LOG_TAG = "Preferences manager";
	/** Уровень сообщений журнала. */
	private static final int LOG_LEVEL = Log.WARN;
	/** Название секции настроек по умолчанию. */
	private static final String DEFAULT_SHARED_PREFERENCES = "preferences";
	/**
	 * Keys in the shared-preferences file; the constructor and save() must use the same strings or
	 * stored values are lost.
	 */
	private static final String PREF_SUPRESS_NOTIFICATIONS = "supress_notifications";
	private static final String PREF_UPGRADE_FRAGMENT_MODE = "upgrade_fragment_mode";
	private static final String PREF_FIRST_START = "first_start";
	private static final String PREF_START_SESSION_TIME = "start_session_time";


	/** Режим доступа к настройкам. */
	private static final int MODE_SHARED_PREFERENCES = Context.MODE_PRIVATE;
	
	/** Локаль по умолчанию. */
	private static final Locale DEFAULT_LOCALE = Locale.getDefault();

	/** Сервис единственного потока для сохранения настроек в фоне. */
	private static final ExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();
	
	/** Системный класс менеджера настроек. */
	private final SharedPreferences mSharedPreferences;
	/**
	 * Atomic holders let the UI thread set values while the save thread reads them without extra
	 * locking.
	 */
	private final AtomicBoolean mSupressNotifications;
	private final AtomicInteger mNewUpgradeFragmentMode;
	private final AtomicLong mStartSessionTime;
	private final AtomicBoolean mFirstStart;
		

	public PreferencesManager(final Context context) {
		if(context == null) {
			// A null context is rejected up front rather than failing inside getSharedPreferences.
			throw new IllegalArgumentException();
		}
		
		mSharedPreferences = context.getSharedPreferences(DEFAULT_SHARED_PREFERENCES, MODE_SHARED_PREFERENCES);
		
		mSupressNotifications = new AtomicBoolean(mSharedPreferences.getBoolean(PREF_SUPRESS_NOTIFICATIONS, false));
		mNewUpgradeFragmentMode = new AtomicInteger(mSharedPreferences.getInt(PREF_UPGRADE_FRAGMENT_MODE, 0));
		mStartSessionTime = new AtomicLong(mSharedPreferences.getLong(PREF_START_SESSION_TIME, 0));
		// With nothing stored, first start defaults to true, notification suppression to false,
		// and the mode and session time to 0.
		mFirstStart = new AtomicBoolean(mSharedPreferences.getBoolean(PREF_FIRST_START, true));
	}


    /** Сохраняет настройки. */
    public final void save(){
        // The values are read when the task runs, not when save() is called, so a setter called in
        // between is already included in the write.
        EXECUTOR_SERVICE.execute(new Runnable(){
        	@Override
            public void run() {
        		// commit() blocks until the file is written and returns false on failure, which
        		// only logs a warning; the memory values stay as they are.
        		if (!mSharedPreferences.edit()
        				.putBoolean(PREF_FIRST_START, mFirstStart.get())
        				.putBoolean(PREF_SUPRESS_NOTIFICATIONS, mSupressNotifications.get())
        				.putInt(PREF_UPGRADE_FRAGMENT_MODE, mNewUpgradeFragmentMode.get())
        				.putLong(PREF_START_SESSION_TIME, mStartSessionTime.get())
        				.commit()) {
        			Log.println(LOG_LEVEL, LOG_TAG, "Can't save preferences.");
        		}
        	}
        });
    }
	
    public final boolean getFirstStart() {
    	return mFirstStart.get();
    }
    
    public final void setFirstStart(boolean isFirstStart) {
    	mFirstStart.set(isFirstStart);
    }
    
    public final boolean getSupressNotifications() {
    	return mSupressNotifications.get();
    }
    
    public final void setSupressNotifications(boolean supress) {
    	mSupressNotifications.set(supress);
    }
    
    public final int getNewUpgradeFragment() {
    	return mNewUpgradeFragmentMode.get();
    }
    
    public final void setNewUpgradeFragment(int mode) {
    	mNewUpgradeFragmentMode.set(mode);
    }
	
    public final long getStartSessionTime() {
    	return mStartSessionTime.get();
    }
    
    public final void setStartSessionTime(long sessionStartTime) {
    	mStartSessionTime.set(sessionStartTime);
    }
    
}
