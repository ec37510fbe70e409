/*
 * On any broadcast it receives, it starts two services without checking the intent's action: one
 * posts a scan reminder when one is due, and one checks the server for newer virus definitions.
 */
package com.taldera.antivirus.security.android2016.av.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldera.antivirus.security.android2016.av.services.GetServerVirusDefsService;
import com.taldera.antivirus.security.android2016.av.services.UpdateNotificationService;

public class AVUpdateNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, UpdateNotificationService.class));
		context.startService(new Intent(context, GetServerVirusDefsService.class));
		
	}
}
