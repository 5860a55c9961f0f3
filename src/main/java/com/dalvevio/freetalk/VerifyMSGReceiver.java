/*
 * Forwards every broadcast it receives to VerifyMSGIntentService through startWakefulService,
 * which holds a wake lock until the service calls completeWakefulIntent.
 */
package com.dalvevio.freetalk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class VerifyMSGReceiver extends android.support.v4.content.WakefulBroadcastReceiver {

	
	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(), VerifyMSGIntentService.class.getName());
	    // Start the verification service.
	    startWakefulService(context, (intent.setComponent(comp)));
	    setResultCode(Activity.RESULT_OK);

	}
}
