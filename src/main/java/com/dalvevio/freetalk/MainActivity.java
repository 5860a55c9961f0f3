/*
 * Acts as the launcher hub that makes sure a GCM registration id is stored for the current app
 * version, registers the user with the backend endpoint, and then moves between the registration,
 * dialer and outgoing-call screens. On a first run control goes onCreate, checkPlayServices,
 * registerInBackground, onRegistrationDone, registerWithServer, onServerRegistered and finally
 * openDialer. Later launches skip straight to the dialer or to registration, depending on stored
 * flags. onActivityResult routes each child screen's result by request code. State is shared
 * through default SharedPreferences keys and static UserSession fields.
 */
package com.dalvevio.freetalk;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dalvevio.freetalk.backend.register.RegisterClient;
import com.dalvevio.freetalk.backend.register.model.RegisterRequest;
import com.dalvevio.freetalk.backend.register.model.RegisterResponse;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Timer;

public class  MainActivity extends Activity {

	/**
	 * Created only when registering from scratch in onCreate, and dismissed by onRegistrationDone
	 * or onServerRegistered.
	 */
	private ProgressDialog progressDialog;

	private Context appContext;

	/**
	 * Filled from the "userId" preference, or from "userIdFB" when a userName is stored.
	 */
	private String userId = null;
	private String userName = null;
	private String userEmail = null;
	private String calleeId = null;
	private String calleeName = null;
	
	/**
	 * Set by gcm.register or getStoredRegistrationId, and passed to RegistrationActivity as an
	 * extra.
	 */
	String registrationId;

	GoogleCloudMessaging gcm;
	String senderId = "YOUR_SENDER_ID";

	public static Timer timer;
	/**
	 * logCallIfNeeded writes a history row only while this is false, then sets it back to true.
	 */
	public static boolean callLogged = true;
	public static Boolean flags[] = {false};

	private int callState = 0;
	/**
	 * onStop stops this only when it is non-null, then turns speakerphone off and restores the
	 * music volume from savedVolume.
	 */
	private MediaPlayer ringtonePlayer = null;
	private AudioManager audioManager = null;
	private int savedVolume;
	/**
	 * Set by ignoreCall and cleared each time openDialer runs.
	 */
	private boolean ignored = false;

	/**
	 * The versionCode lets a stored registration id be dropped after an app update. A failed
	 * lookup of the app's own package is rethrown unchecked.
	 */
	public static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * gcm.register does network I/O, so it runs off the main thread. The id and the app version
	 * are stored together, so getStoredRegistrationId accepts the id on the next launch.
	 * doInBackground returns "" on success or the exception message, and onPostExecute passes that
	 * to onRegistrationDone on the UI thread.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging
									.getInstance(appContext);
					}

					// Clearing the id first means a failed register leaves it null, which
					// onRegistrationDone rejects.
					registrationId = null;

					registrationId = gcm.register(senderId);

					final SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext());

					int appVersion = getAppVersion(appContext);

					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("registration_id", registrationId);
					editor.putInt("appVersion", appVersion);
					editor.commit();

				} catch (IOException ex) {
					msg = ex.getMessage();
				}
				return msg;
			}

			protected void onPostExecute(String msg) {
				onRegistrationDone(msg);
			}
		}.execute(null, null, null);
	}

	/**
	 * Handles results from the dialer (code 4) and code 1. The two sync values reopen
	 * registration. Other callees go to OutgoingCallActivity with code 5, and a null intent clears
	 * the saved callee and finishes.
	 */
	private void handleIntent(Intent intent) {
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			calleeId = bundle.getString("calleeId");
			if(calleeId.equals("syncwithphonebook") || calleeId.equals("syncwithfacebook"))
			{
				Intent intentRegister = new Intent(this,RegistrationActivity.class);
				intentRegister.putExtra("registration_id", registrationId);
				startActivityForResult(intentRegister, 3);
			}
			else
			{
				if(!UserSession.accountType.equals("facebook"))
				{
					// Keeps the last ten characters for non-Facebook accounts: "+919876543210" (13
					// chars) becomes "9876543210".
					if (calleeId.length() > 10)
						calleeId = calleeId
									.substring(calleeId.length() - 10);
					userName = null;
					UserSession.userName = null;
				}
				calleeName = bundle.getString("calleeName");
	
				UserSession.calleeId = calleeId;
				UserSession.calleeName = calleeName;
				UserSession.userName = userName;
				Intent intentOutgoingCall = new Intent(this,OutgoingCallActivity.class);
				startActivityForResult(intentOutgoingCall, 5);
			}
		} else {
			synchronized (MainActivity.this){
				callState = 0;
			}
			saveCalleeId("");
			this.finish();
		}
	}

	/**
	 * Success means doInBackground returned its empty literal and an id was obtained. A stored
	 * userName marks a Facebook login, so its id comes from "userIdFB". With no user id,
	 * registration starts; otherwise the server call follows.
	 */
	private void onRegistrationDone(String msg) {
		if (msg == "" && registrationId != null) {
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			
			userName =  prefs.getString("userName", null);
			userEmail =  prefs.getString("userEmail", null);
			if(userName == null){
				userId = prefs.getString("userId", null);
			}
			else {
				userId = prefs.getString("userIdFB", null);
				UserSession.loginType = "facebook";
			}
			
			if (userId == null) {
				progressDialog.dismiss();
				startRegistration();
			} else {
				ApiModels.UserProfile profile = new ApiModels.UserProfile();
				profile.id = userId;
				profile.regId = registrationId;
				UserSession.userId = userId;
				UserSession.userName = userName;
				Gson gson = new Gson();
				String s = gson.toJson(profile,ApiModels.UserProfile.class);
				
				registerWithServer(s);
			}
		} else {
			Toast.makeText(
					MainActivity.this,
					"something went wrong, try later...",
					Toast.LENGTH_SHORT).show();
			progressDialog.dismiss();
			MainActivity.this.finish();
		}
	}

	private void registerWithServer(final String profileJson)
	 {
		new AsyncTask<String, Void, String>() {
			protected String doInBackground(String... params) {
				return registerUserOnServer(params);
			}

			protected void onPostExecute(String msg) {
				onServerRegistered(msg);
			}
		}.execute(null, profileJson, null);
	}

	/**
	 * Runs on the background thread of registerWithServer. The request is built from the activity
	 * fields and UserSession. A null response or an IOException yields null, which
	 * onServerRegistered treats as failure.
	 */
	protected String registerUserOnServer(String... params) {
		String msg = "";
		// Create the credential.
		GoogleAccountCredential credential =
		GoogleAccountCredential.usingAudience(
		    getApplicationContext(), "server:client_id:YOUR_WEB_CLIENT_ID.apps.googleusercontent.com");

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// The credential acts for the email stored at login; the audience string names the
		// backend's web client.
		credential.setSelectedAccountName(prefs.getString("userEmail", null));
		
		RegisterClient.Builder builder = new RegisterClient.Builder(AndroidHttp.newCompatibleTransport(),
				new  AndroidJsonFactory(),credential);

		RegisterClient endpointClient = builder.setGoogleClientRequestInitializer(
				new GoogleClientRequestInitializer() {
					@Override
	                public void initialize(AbstractGoogleClientRequest<?> abstractGoogleClientRequest) {
	                // Sets each request built by this client to skip gzip compression of its body.
	                abstractGoogleClientRequest.setDisableGZipContent(true);
	           }
	        }).build();
		
		RegisterRequest r = new RegisterRequest();
		r.setId(userId);
		r.setEmail(userEmail);
		r.setName(UserSession.userName);
		r.setRegId(registrationId);
		
		RegisterResponse regResponse;
		try {
			regResponse = endpointClient.register(r).execute();
			if(regResponse == null)
				msg = null;
			else
				msg = regResponse.toString();
		} catch (IOException e) {
			msg = null;
		}

	    return msg;
	}

	/**
	 * Fails if any of the response text, registrationId or userId is null or empty. Otherwise it
	 * stores isRegisteredWithUs, so the next onCreate goes to the dialer without calling the
	 * server again.
	 */
	private void onServerRegistered(String msg) {
		if (msg == null || msg.equals("") || registrationId == null
				|| registrationId.equals("") || userId == null || userId.equals("")) {
			Toast.makeText(MainActivity.this,
					"something went wrong, try later...", Toast.LENGTH_SHORT)
					.show();
			progressDialog.dismiss();
			MainActivity.this.finish();

		} else {
			
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("isRegisteredWithUs", true);
			editor.commit();

			progressDialog.dismiss();
			openDialer();
		}
	}

	/**
	 * Returns the literal "" when no id is stored or the stored appVersion differs from the
	 * current one, which onCreate tests for. The MIN_VALUE default makes a missing version count
	 * as a mismatch. Only on a match is the field updated.
	 */
	private String getStoredRegistrationId(Context context) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		String registrationId = prefs.getString("registration_id", "");
		if (registrationId == "") {
			return "";
		}

		int registeredVersion = prefs.getInt("appVersion",
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			return "";
		} else {
			this.registrationId = registrationId;
		}
		return registrationId;
	}

	/**
	 * Stores the current callee under "calleeId". An empty string is written on back press and on
	 * a null result.
	 */
	private void saveCalleeId(String calleeId)
	{
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("calleeId", calleeId);
		editor.commit();
	}
	
	/**
	 * A result of 0 means Play Services is available. A recoverable error shows the resolution
	 * dialog and leaves the activity open; any other error finishes it. Either way false stops
	 * onCreate from going further.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != 0) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
				GooglePlayServicesUtil
						.getErrorDialog(resultCode, this,
								9000).show();
			else {
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * onCreate writes "N" here at each launch.
	 */
	private void saveOnGoingCall(String flag)
	{
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("onGoingCall", flag);
		editor.commit();
	}
	
	/**
	 * Resets the attempt counter and clears notification 12345. If no valid stored id exists, it
	 * registers with GCM under a progress dialog. Otherwise it goes to the dialer when the user is
	 * registered and has an id, and to registration in all other cases.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		AppFlags.attemptCount = 0;
		NotificationManager notifmgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notifmgr.cancel(12345);
		
		appContext = getApplicationContext();
		gcm = GoogleCloudMessaging
					.getInstance(this);

		saveOnGoingCall("N");
		if (this.checkPlayServices()) {
			if (getStoredRegistrationId(appContext) == "") {

				progressDialog = ProgressDialog.show(MainActivity.this,
						"Registering", "Please wait...", true);
				registerInBackground();
			} else {
				//User is registered by us
				 if (isRegisteredWithUs()) {
					final SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext());
					userName =  prefs.getString("userName", null);
					if(userName == null){
						userId = prefs.getString("userId", null);
					}
					else {
						userId = prefs.getString("userIdFB", null);
						UserSession.loginType = "facebook";
					}
					UserSession.userId = userId;
					UserSession.userName = userName;
					
					if (userId == null) {
						startRegistration();
					} else {
						openDialer();
					}
				} else //User regId is availble but still we need to register user
				{
					startRegistration();
				}
			}
		}
	}

	private boolean isRegisteredWithUs() {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		boolean isRegistered = prefs.getBoolean("isRegisteredWithUs", false);
		return isRegistered;
	}

	/**
	 * The result comes back to onActivityResult as request code 3.
	 */
	private void startRegistration() {
		Intent intentRegister = new Intent(this,
				RegistrationActivity.class);
		intentRegister.putExtra("registration_id", registrationId);
		startActivityForResult(intentRegister, 3);
	}

	/**
	 * The result comes back as request code 4 and goes to handleIntent.
	 */
	private void openDialer() {
		ignored = false;
		Intent intentDialer = new Intent(this, DialerActivity.class);
		startActivityForResult(intentDialer, 4);
	}
	
	/**
	 * Code 3 counts as success only when a userId extra is returned; it then marks the user
	 * registered and opens the dialer. Code 5 reopens the dialer only when the call screen reports
	 * userManuallyExited; otherwise the activity finishes.
	 */
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		switch(requestCode){
		case 1 :
			handleIntent(data);
			break;
		case 3: //registration
			if(data != null && data.getExtras() != null && data.getExtras().getString("userId") != null){
				final SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("isRegisteredWithUs", true);
				editor.commit();
				userId = data.getExtras().getString("userId");
				userName = data.getExtras().getString("userName");
				UserSession.userId = userId;
				UserSession.userName = userName;
				openDialer();
			}
			else
				finish();
			break;
		case 4: //dialer
			handleIntent(data);
			break;
		case 5: //OutgoingCallScreen
			if(data != null && data.getExtras() != null && data.getExtras().getBoolean("userManuallyExited", false))
			{
				openDialer();
			}
			else
				finish();
			break;
		}
	}
	
	/**
	 * Click handler that hides the outgoing-call layout and then reuses the back-press path.
	 */
	public void ignoreCall(View v) {
		ignored = true;
		View relativeLayoutCallOut = this
				.findViewById(R.id.relativeLayoutCallOut);
		relativeLayoutCallOut.setVisibility(View.GONE);
		onBackPressed();
	}

	/**
	 * Does not call super, so back never closes the activity. It clears the callee, hides the
	 * message button, logs any unlogged call and returns to the dialer.
	 */
	@Override
	public void onBackPressed() {
		
		saveCalleeId("");
		Button btnMsgYourFrnd = (Button)findViewById(R.id.btnMsgYourFrnd);
		if(btnMsgYourFrnd != null)
			btnMsgYourFrnd.setVisibility(View.GONE);
		logCallIfNeeded();
		openDialer();
	}
	
	/**
	 * Inserts one history row for the current callee, typed "fbdial" for Facebook logins and
	 * "dial" otherwise. Setting callLogged to true stops a second insert for the same call.
	 */
	private void logCallIfNeeded() {
		if (!callLogged) {
			CallHistoryDatabase s = new CallHistoryDatabase(MainActivity.this);
			if(UserSession.loginType.equals("facebook"))
			{
				s.insertCallHistory(UserSession.calleeName, 
						UserSession.calleeId, "0", 0, "fbdial");
			}
			else
			{
				s.insertCallHistory(UserSession.calleeName, 
					UserSession.calleeId, "0", 0, "dial");
			}
			s.close();
			callLogged = true;
		}
	}

	
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Stops the ringtone and cancels the shared timer once the activity is no longer visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (ringtonePlayer != null) {
			ringtonePlayer.stop();
			audioManager.setSpeakerphoneOn(false);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume,
					AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		}

		if (timer != null) {
			timer.cancel();
		}
	}
}
