package com.dalvevio.freetalk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives push messages and hands each one to GcmIntentService while holding a wake lock.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	// The incoming-call push being rung, so IncomingCallActivity can release its wake lock.
	public static Intent currentIntent;

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		startWakefulService(context, (intent.setComponent(comp)));
		setResultCode(Activity.RESULT_OK);
	}
}
