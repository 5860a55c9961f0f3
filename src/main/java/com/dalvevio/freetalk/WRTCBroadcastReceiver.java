package com.dalvevio.freetalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class WRTCBroadcastReceiver extends BroadcastReceiver {	
	
	private void saveOnGoingCall(String isOnCall, Context context)
	{
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("onGoingCall", isOnCall);
	 	editor.commit();

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		intent.getBooleanExtra("com.threebytes.wrtc.VIDEO_CALL", true);
		boolean initiator = intent.getBooleanExtra("com.threebytes.wrtc.INITIATOR", true);
		String clientId = intent.getStringExtra("com.threebytes.wrtc.REMOTE_CLIENT_ID");
		String callDurationStr = intent.getStringExtra("com.threebytes.wrtc.CALL_TIMER_STRING");
		int callDurationInt = intent.getIntExtra("com.threebytes.wrtc.CALL_TIMER", 0);
		if (clientId == null)
		{
			clientId = UserSession.remoteId;
		}
		// Database logging
		CallHistoryDatabase database = new CallHistoryDatabase(context);
		String receivedCallType = "received";
		String dialCallType = "dial";
		// As in the other call logs, a received call follows the incoming call's source and a
		// dialled one the callee's account type, so a user with both logins gets both kinds.
		if ((initiator ? UserSession.callSource : UserSession.accountType).equals("facebook"))
		{
				receivedCallType = "fbreceived";
				dialCallType = "fbdial";
		}
		
		// The callee's IncomingCallActivity starts the call screen as initiator, so an initiator
		// took a received call.
		if (initiator == true)
		{
			database.insertCallHistory(UserSession.remoteName,clientId,callDurationStr,callDurationInt, receivedCallType);
		}
		else
		{
			database.insertCallHistory(UserSession.remoteName,clientId,callDurationStr,callDurationInt, dialCallType);
		}
		database.close();
		saveOnGoingCall("N", context);
	}

}
