/*
 * Parses SMS PDUs from an intent handed over by VerifyMSGReceiver to finish phone-number
 * verification. While "mobileverified" is still "N", it looks for a message whose sender contains
 * the last ten digits of the number entered at registration and whose body equals the expected
 * text ending in the stored verify code. On the first match it sends a RegisterRequest to the
 * backend in an AsyncTask. A non-empty reply stores the verified state, posts a success
 * notification and broadcasts ACTION_STRING_FINISH; a null or empty reply posts a failure
 * notification. The wake lock is always released in the finally block.
 */
package com.dalvevio.freetalk;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsMessage;

import com.dalvevio.freetalk.backend.register.RegisterClient;
import com.dalvevio.freetalk.backend.register.model.RegisterRequest;
import com.dalvevio.freetalk.backend.register.model.RegisterResponse;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;

import java.io.IOException;

public class VerifyMSGIntentService extends IntentService {

	public VerifyMSGIntentService() {
	    super("VerifyMSGIntentService");
	  }
	/**
	 * Builds a backend client with a credential for the account stored as "userEmail" and sends
	 * the registration. The result string is null on an IOException or a null response, otherwise
	 * the response's toString.
	 */
	private void registerWithServer(final ApiModels.RegistrationInfo registrationInfo) throws Exception
	{
		AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() 
		{

			@Override
			protected String doInBackground(String... params) {
				GoogleAccountCredential credential = GoogleAccountCredential.usingAudience(getApplicationContext(),
						"server:client_id:YOUR_WEB_CLIENT_ID.apps.googleusercontent.com");
				String accountName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("userEmail", null);
				credential.setSelectedAccountName(accountName);
				RegisterClient.Builder b = new RegisterClient.Builder(AndroidHttp.newCompatibleTransport(),
						new AndroidJsonFactory(), credential);
				RegisterClient client = b.setGoogleClientRequestInitializer(new GoogleClientRequestInitializer() {
					@Override
					public void initialize(AbstractGoogleClientRequest<?> request) {
						request.setDisableGZipContent(true);
					}
				}).build();
				// Build the request object
				RegisterRequest request = new RegisterRequest();
				request.setId(registrationInfo.id); //Mobile number
				request.setEmail(registrationInfo.email);
				// The name comes from UserSession.userName, not from the registrationInfo
				// argument.
				request.setName(UserSession.userName);
				request.setRegId(registrationInfo.regId);
				RegisterResponse response;
			    String str = null;
			    try {
			    	response = client.register(request).execute();
			    } catch (IOException e) {
			    	// A network failure returns null, which onRegistrationResult treats as an
			    	// unsuccessful registration.
			    	return str;
			    }
			    if (response == null)
			    {
			    	str = null;
			    }
			    else
			    {
			    	str = response.toString();
			    }
			    return str;  
			}
			
			// Called from onPostExecute, so it runs on the main thread after doInBackground
			// finishes.
			protected void onRegistrationResult(String result) 
			{
				  if (result == null || result == "")
					  showRegistrationNotification(getApplicationContext(), null, false);
				  if (result != null)
				  {
					  if (result != "")
					  {
						  SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						  SharedPreferences.Editor editor = sharedPreferences.edit();
						  // Setting "mobileverified" to "Y" makes onHandleIntent ignore later
						  // messages.
						  editor.putBoolean("isRegisteredWithUs", true);
						  editor.putString("mobileverified", "Y");
						  editor.putString("mymobile", UserSession.mobileNumber);
						  editor.putString("userId", UserSession.mobileNumber); // Storing Mobile as UserId Also.
						  editor.putString("loginAccountName", "phonebook");
						  editor.commit();
						  
						  showRegistrationNotification(getApplicationContext(),null,true);
						  
						  // Broadcast with action ACTION_STRING_FINISH, carrying the verified
						  // number as the "userId" extra.
						  Intent intent=new Intent();
						  intent.setAction("ACTION_STRING_FINISH"); 
						  intent.putExtra("userId", UserSession.mobileNumber);
				          sendBroadcast(intent);
					  }
				  }
			}

			@Override
			protected void onPostExecute(String result) {
				onRegistrationResult(result);
			}

		};
		// Waits for the server, so the wake lock that onHandleIntent releases lasts until then.
		task.execute(null, null, null).get();
	}
	
	/**
	 * Posts a notification whose text is chosen by status; tapping it opens MainActivity.
	 */
	public void showRegistrationNotification(Context context,Intent extraIntent, boolean status)
	{
		
		int icon = R.drawable.ic_stat_gcm;
		
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(this, MainActivity.class);
		// With request code 0 and FLAG_UPDATE_CURRENT, repeated calls reuse one PendingIntent and
		// update its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		 Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_gcm_large);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(icon)
		.setLargeIcon(bm);
		 
		if (status == true)
		{
			mBuilder.setContentTitle("Registration successful").setStyle(new NotificationCompat.BigTextStyle().bigText("Mobile number verified")).setContentText("Mobile number verified");
		}
		else
		{
			mBuilder.setContentTitle("Registration unsuccessful").setStyle(new NotificationCompat.BigTextStyle().bigText("Please try again")).setContentText("Please try again");
		}
		mBuilder.setContentIntent(pendingIntent);
		
		Notification notification = mBuilder.build();
		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// A fixed id, so a later result replaces the earlier notification instead of adding
		// another.
		mNotificationManager.notify(111,notification);

	}

	
	@Override
	  protected void onHandleIntent(Intent intent) 
	  {
		 try {
				Bundle bundle = intent.getExtras();
					
				if (bundle != null) 
				{
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					// Defaults to "N" when the key is absent, so messages are checked until
					// verification succeeds.
					String mobileVerified = sharedPreferences.getString("mobileverified", "N");
					if (mobileVerified.equals("N"))
					{
						// A missing code reads as 0, so the expected body would end in "0".
						int verifyCodeInt = sharedPreferences.getInt("verifyCode", 0);
						String regId = sharedPreferences.getString("registration_id", null);
						String userEmail = sharedPreferences.getString("userEmail", null);
						
						// Each PDU is decoded as a separate message and checked on its own.
						Object[] pdus = (Object[]) bundle.get("pdus");
						for (int i = 0; i < pdus.length; i++) 
						{
							SmsMessage message = SmsMessage.createFromPdu((byte[]) pdus[i]);
							String senderNo = message.getOriginatingAddress();
							String body = message.getMessageBody();
							String cc = RegistrationActivity.mobileNumber;
						
				          // Keeps the last ten digits, e.g. "919876543210" becomes "9876543210".
				          if(cc.length()>10)
				          {
				           cc=cc.substring(cc.length()-10);  // Get Last Ten Digits Of Mobile Number
				          }
				          // Strips leading zeros, e.g. "0987654321" becomes "987654321", so the
				          // substring test below still matches senders written without the zero.
				          while(cc.charAt(0)=='0')  // To delete multiple zeros at begining.
				          {
				           cc = cc.substring(1);
				          }

							// The sender only has to contain these digits, but the body must match
							// exactly, e.g. with code 4821 it must end in "automatically 4821".
							if (senderNo.trim().contains(cc) && body.equals("FreeTalk : Registration will be Completed automatically " + verifyCodeInt)) 
							{
								// e.g. "+919876543210" becomes "919876543210" and then
								// "9876543210", the value stored as the session number and sent as
								// the id.
								senderNo = senderNo.replace("+", "");
								if (senderNo.length() > 10) {
									senderNo = senderNo.substring(senderNo.length() - 10);
								}
								
								UserSession.mobileNumber = senderNo;
								ApiModels.RegistrationInfo info = new ApiModels.RegistrationInfo();
							  	info.id = senderNo; // Mobile number as ID
							  	info.regId = regId;
							  	info.email = userEmail;
							  
							  	registerWithServer(info);
							  	// Stops at the first matching message, so at most one registration
							  	// is sent per broadcast.
							  	break;
							} 
						}
					}
				}
			} 
		 catch (Exception e) 
		{
		}
		 finally {
			  // Releases the wake lock taken by startWakefulService; being in finally, it runs
			  // even when parsing or registration throws.
			  VerifyMSGReceiver.completeWakefulIntent(intent);
			 }
		 
		}
	 
}
