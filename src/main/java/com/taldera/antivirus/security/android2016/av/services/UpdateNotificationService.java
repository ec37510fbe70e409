/*
 * Posts a scan reminder when notifications are enabled (the default) and enough time has passed
 * since the last one, then stops itself. The stored interval label is looked up in the labels
 * array, and its position picks the matching day count from the values array, which is then
 * converted to seconds. An unknown label falls back to 3 days. AppPrefs uses those seconds to
 * decide whether a reminder is due. Tapping the reminder opens the scan screen with an origin
 * extra and reuses an existing instance of that screen.
 */
package com.taldera.antivirus.security.android2016.av.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.taldera.antivirus.security.android2016.R;
import com.taldera.antivirus.security.android2016.ScanActivity;
import com.taldera.antivirus.security.android2016.preferences.AppPrefs;

import java.util.Arrays;
import java.util.List;

public class UpdateNotificationService extends Service {
	
	private NotificationManager mManager;

	  @Override
	  public IBinder onBind(Intent intent) {
	    // The service is only started, never bound, so it returns no binder.
	    return null;
	  }

	  @Override
	  public void onCreate() {
	    super.onCreate();
	  }

	  @SuppressLint("NewApi")
	  @Override
	  public int onStartCommand(Intent intent, int flags, int startId) {
	    super.onStartCommand(intent, flags, startId);
	    Context ctx = getApplicationContext();
	    
	    Resources res = getResources();
		String[] notifIntervals = res.getStringArray(R.array.pref_notif_intervals);
		int[] notifIntervalsValues = res.getIntArray(R.array.pref_notif_time_interval_values);
	    
	    SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean isNotificationEnabled = sharedPref.getBoolean("pref_notification",
				true);
		// if notifications are disabled we do not generate a new notification
		if (isNotificationEnabled) {
			List<String> notifTime = Arrays.asList(notifIntervals);
			// The two arrays are matched by index, so they must have the same order and length;
			// for example, a label at position 1 with values[1] equal to 7 gives 7*24*60*60 =
			// 604800 seconds.
			int position = notifTime.indexOf(sharedPref.getString(
					"pref_notificationInterval", ""));
			float nextTimeToShowInSeconds;
			// default value to 3 days if cannot find expected index
			if (position == -1) {
				nextTimeToShowInSeconds = 3 * 24 * 60 * 60;
			} else {
				nextTimeToShowInSeconds = notifIntervalsValues[position] * 24
						* 60 * 60;
			}
			boolean isTimeElapsedToShow = AppPrefs.isTimeToShowNotification(
					nextTimeToShowInSeconds, ctx);
		
			if(isTimeElapsedToShow){
		       mManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	
		       Intent scanActivityIntent = new Intent(ctx, ScanActivity.class);
		       scanActivityIntent.putExtra(ScanActivity.EXTRA_ORIGIN,
					ScanActivity.ORIGIN_SCAN_NOTIF);
			   
			   Notification notification;
			    
			    //showing notification with sound for android os versions >=4.1
			   if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			      notification = new Notification(R.drawable.ic_launcher,
					getResources().getString(R.string.notifscan_first_text),
					System.currentTimeMillis());
			   }
			   else{
					//notification with sound to AV
					Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Notification.Builder mBuilder = new Notification.Builder(ctx)
							.setContentText(getResources().getString(R.string.notifscan_first_text))
							.setSmallIcon(R.drawable.ic_launcher)
							.setPriority(Notification.PRIORITY_HIGH)
							.setSound(alarmSound).setWhen(System.currentTimeMillis());
					notification = mBuilder.build(); 
				  
			   }
		       scanActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); 
		       PendingIntent pendingNotificationIntent = PendingIntent.getActivity( ctx,0, 
		     		  scanActivityIntent,PendingIntent.FLAG_UPDATE_CURRENT); 
	
		       // Auto-cancel is set after the branch so that it applies to both construction
		       // paths; setLatestEventInfo then sets the title, text and tap action for both as
		       // well.
		       notification.flags |= Notification.FLAG_AUTO_CANCEL;  
		       notification.setLatestEventInfo(ctx, getResources().getString(R.string.notifscan_title),
		    		   getResources().getString(R.string.notifscan_message), pendingNotificationIntent);  
	
		       // Id 0 keeps at most one reminder on screen, and a new reminder replaces the old
		       // one.
		       mManager.notify(0, notification);		
		           
	     }
		}
	    // stopSelf(startId) stops the service unless a newer start request has arrived, and
	    // START_NOT_STICKY keeps the system from restarting it if it is killed.
	    stopSelf(startId);
	    return Service.START_NOT_STICKY;
	  }

	  @Override
	  public void onDestroy() {
	    super.onDestroy();
	  }
}
