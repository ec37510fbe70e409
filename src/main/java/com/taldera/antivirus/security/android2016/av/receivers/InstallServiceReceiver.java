/*
 * Reacts to package broadcasts by ignoring removals and checking installs or additions against the
 * blacklist, but only while the install-check preference is on, which defaults to true. It first
 * posts a scanning notification and sleeps two seconds on the receiver's thread. It then resolves
 * the package and replaces that notification, under the same id 1, with either a malicious or a
 * safe result. A blacklisted package also sets the stored status to an error and opens a threat
 * dialog that carries the package name. Any exception during the lookup cancels notification 1.
 */
package com.taldera.antivirus.security.android2016.av.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.taldera.antivirus.security.android2016.MainActivity;
import com.taldera.antivirus.security.android2016.R;
import com.taldera.antivirus.security.android2016.ScanActivity;
import com.taldera.antivirus.security.android2016.ThreatDialogActivity;
import com.taldera.antivirus.security.android2016.preferences.AppPrefs;
import com.taldera.antivirus.security.android2016.utils.ApkScan;

public class InstallServiceReceiver extends BroadcastReceiver {

	/**
	 * Extra key under which the threat dialog receives the flagged package name.
	 */
	public static final String EXTRA_PCK_NAME = "EXTRA_PCK_NAME";
	/**
	 * These fields are reused across the branches of onReceive, and each branch overwrites them
	 * before it uses them.
	 */
	PendingIntent destIntent;
	Intent targetIntent;
	String appFile;
	String message;
	private AppPrefs preferences;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		preferences = AppPrefs.getInstance(context);
		final SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean checkInstall = sharedPref.getBoolean("pref_installCheck",
				true);
		

		Uri uri = intent.getData();
		// The data URI looks like package:com.example.app, and the package name is later taken
		// from the text after the last colon, which here gives com.example.app.
		String app = uri.toString();

		String action = intent.getAction();

		// Any action other than these three falls through both branches and does nothing.
		if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
			return; // don't need event so exit
		} else if (action.equals(Intent.ACTION_PACKAGE_INSTALL)
				|| action.equals(Intent.ACTION_PACKAGE_ADDED)) {
			// don't scan if user pref not set
			if (checkInstall == false) {
				return;
			}

			// send notification to show scan started
			targetIntent = new Intent(context, ScanActivity.class);
			targetIntent.putExtra(ScanActivity.EXTRA_ORIGIN,
					ScanActivity.ORIGIN_APP_INSTALLED_NOTIF);
			int icon = R.drawable.ic_launcher;
			Resources res = context.getResources();
			NotificationManager notiManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification noti = new Notification(icon, res.getString(R.string.notifinstall_scanning)
					+ " " + app, System.currentTimeMillis());
			destIntent = PendingIntent.getActivity(context, 0, targetIntent, 0);
			noti.setLatestEventInfo(context, res.getString(R.string.notifinstall_title), res.getString(R.string.notifinstall_scanning)
					+ " " + app, destIntent);

			// The scanning, malicious and safe notifications all share id 1, so each result
			// replaces the scanning notice instead of adding a second one.
			notiManager.notify(1, noti);

			// wait for 2 seconds before looking up the newly installed app
			SystemClock.sleep(2000);

			try {
				PackageManager pm = context.getPackageManager();

				String packName = app
						.substring(app.lastIndexOf(":") + 1, app.length());

				// getApplicationInfo throws if the package cannot be found, which jumps to the
				// catch block and removes the scanning notification.
				appFile = pm.getApplicationInfo(packName, 0).sourceDir;

				if (ApkScan.isBlackListed(context, packName)) {
					preferences.setStatus("STATUS_ERROR");
					
					targetIntent = new Intent(context, ThreatDialogActivity.class);
					// NEW_TASK is required because the activity is started from a receiver
					// context, not from an activity.
					targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					targetIntent.putExtra(
							EXTRA_PCK_NAME,
							packName);
					context.startActivity(targetIntent);
					targetIntent = new Intent(context, MainActivity.class);
					destIntent = PendingIntent.getActivity(context, 0,
							targetIntent, 0);
					message = app+" "+res.getString(R.string.notifinstall_is_malicious);

					Notification notiMalicious = new Notification(icon,message, System.currentTimeMillis());
					notiMalicious.setLatestEventInfo(context,
							res.getString(R.string.notifinstall_title),
							message,
							destIntent);
					 // Only the malicious result cancels itself when tapped; the safe result stays
					 // until the user dismisses it.
					 notiMalicious.flags = Notification.FLAG_AUTO_CANCEL;
					 notiManager.notify(1, notiMalicious);

				} else {
					targetIntent = new Intent(context, MainActivity.class);
					destIntent = PendingIntent.getActivity(context, 0,
							targetIntent, 0);
					message = res.getString(R.string.notifinstall_scan_completed)+" \n"+
							app+" "+res.getString(R.string.notifinstall_is_safe);
					Notification noti2 = new Notification(icon, message,
							System.currentTimeMillis());
					noti2.setLatestEventInfo(context,res.getString(R.string.notifinstall_title),
							message, destIntent);
	
					notiManager.notify(1, noti2);
				}
			} catch (Exception e) {
				e.printStackTrace();
				notiManager.cancel(1);
			}
		}
	}
}
