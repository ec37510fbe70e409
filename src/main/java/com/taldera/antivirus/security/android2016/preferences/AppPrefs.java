/*
 * Wraps the app's default SharedPreferences, which hold the threat status, the virus database
 * version and when the scan reminder was last shown. Each getInstance call builds a new wrapper,
 * so the objects keep no state of their own. Each write uses commit, which saves synchronously, so
 * a read right after a write sees the new value.
 */
package com.taldera.antivirus.security.android2016.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPrefs {

	private static final String STATUS = "status";
	private static final String VIRUS_DB_VERSION = "virusDBVersion";
	private static final String LAST_NOTIFICATION = "lastNotificationTime";
	private final SharedPreferences mPrefs;

	private AppPrefs(Context context) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static AppPrefs getInstance(Context context) {
		return new AppPrefs(context);
	}

	public String getStatus() {
		// Until a status is first saved, this returns STATUS_OK.
		return mPrefs.getString(STATUS, "STATUS_OK");
	}

	public void setStatus(String status) {
		mPrefs.edit().putString(STATUS, status).commit();
	}

	public static String getVirusDBVersion(Context context) {
		return getInstance(context).mPrefs.getString(VIRUS_DB_VERSION, null);
	}

	public static void saveVirusDBVersion(Context context, String version) {
		getInstance(context).mPrefs.edit().putString(VIRUS_DB_VERSION, version).commit();
	}

	// true, and now recorded as the last time, when the reminder was never
	// shown or at least the given seconds have passed since it was
	public static boolean isTimeToShowNotification(float seconds, Context context) {
		SharedPreferences prefs = getInstance(context).mPrefs;
		long now = System.currentTimeMillis();
		long last = prefs.getLong(LAST_NOTIFICATION, -1);
		// A last value of -1 means the reminder was never shown. Example: shown 90 minutes ago
		// with seconds = 86400 gives 5400 < 86400, so the method returns false and leaves the
		// stored time unchanged. The wait is therefore measured from the last true result, not
		// from each call.
		if (last >= 0 && (now - last) / 1000f < seconds) {
			return false;
		}
		prefs.edit().putLong(LAST_NOTIFICATION, now).commit();
		return true;
	}
}
