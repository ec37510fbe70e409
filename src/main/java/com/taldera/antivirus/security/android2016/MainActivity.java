/*
 * Main screen. On creation it has AlarmManager send a repeating daily broadcast to
 * AVUpdateNotificationReceiver. On each resume it reads the stored status from AppPrefs and shows
 * either the error text or the OK text. Its two click handlers open the scan and settings screens,
 * where the scan is what writes that status.
 */
package com.taldera.antivirus.security.android2016;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.taldera.antivirus.security.android2016.av.receivers.AVUpdateNotificationReceiver;
import com.taldera.antivirus.security.android2016.preferences.AppPrefs;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// daily scan reminder and virus definitions update
		PendingIntent update = PendingIntent.getBroadcast(this, 0,
				new Intent(this, AVUpdateNotificationReceiver.class), 0);
		AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		// The first trigger is "now", so the first broadcast can come soon after the screen opens.
		// The same intent and request code 0 yield an equal PendingIntent each time, so recreating
		// the activity replaces the alarm rather than adding another.
		alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis(), AlarmManager.INTERVAL_DAY, update);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reading here rather than in onCreate lets a return from a finished scan show the new
		// result. Any value but STATUS_ERROR, including the default STATUS_OK, shows the OK text.
		boolean threat = AppPrefs.getInstance(this).getStatus().equals("STATUS_ERROR");
		((TextView) findViewById(R.id.status)).setText(threat ? R.string.status_error
				: R.string.status_ok);
	}

	/**
	 * Starts the scanning screen; the clicked view is not used.
	 */
	public void onScan(View view) {
		startActivity(new Intent(this, ScanActivity.class));
	}

	public void onSettings(View view) {
		startActivity(new Intent(this, SettingsActivity.class));
	}
}
