/*
 * Typed getters and setters over the default SharedPreferences. Every call reads or writes those
 * preferences directly, so nothing is cached in the instance. Setters use apply(), which updates
 * memory at once, writes to disk in the background, and notifies registered change listeners.
 */
package net.fenvaro.phonecallrecorder.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, in the default SharedPreferences that the settings screen writes, together
 * with the values the services and screens keep for themselves.
 */
public class ComboPreferences {

	private static final String KEY_OPEN_RECORDER = "pref_open_recorder";
	private static final String KEY_ENABLE_NOTIFICATION = "pref_enable_notification";
	/**
	 * Public so that change listeners can compare a changed key against it.
	 */
	public static final String KEY_CONTACTS_FILTER_MODE = "pref_contacts_filter_mode";
	private static final String KEY_LAST_RECORD_FAILED = "pref_last_record_failed";
	private static final String KEY_DATE_OF_CLEAN_TASK_SCHEDULE = "pref_date_of_clean_task_schedule";

	private final SharedPreferences mPrefs;

	private ComboPreferences(SharedPreferences prefs) {
		mPrefs = prefs;
	}

	public static ComboPreferences fromContext(Context context) {
		return new ComboPreferences(PreferenceManager.getDefaultSharedPreferences(context));
	}

	public String getString(String key, String defValue) {
		return mPrefs.getString(key, defValue);
	}

	public boolean isRecorderOpened() {
		// Recording is on until the setting is switched off.
		return mPrefs.getBoolean(KEY_OPEN_RECORDER, true);
	}

	public boolean enableNotification() {
		return mPrefs.getBoolean(KEY_ENABLE_NOTIFICATION, true);
	}

	/**
	 * 1 records all calls, 2 contacts, 3 unknown numbers; 1 when nothing was stored.
	 */
	public int getContactsFilterMode() {
		return mPrefs.getInt(KEY_CONTACTS_FILTER_MODE, 1);
	}

	public void setContactsFilterMode(int mode) {
		mPrefs.edit().putInt(KEY_CONTACTS_FILTER_MODE, mode).apply();
	}

	public void setLastRecordFailed(boolean failed) {
		mPrefs.edit().putBoolean(KEY_LAST_RECORD_FAILED, failed).apply();
	}

	public long getDateOfCleanTaskSchedule() {
		// 0 means no clean task was ever scheduled.
		return mPrefs.getLong(KEY_DATE_OF_CLEAN_TASK_SCHEDULE, 0);
	}

	public void setDateOfCleanTaskSchedule(long date) {
		mPrefs.edit().putLong(KEY_DATE_OF_CLEAN_TASK_SCHEDULE, date).apply();
	}
}
