/*
 * Places an outgoing call and shows how it turned out. onCreate keeps the screen on over the lock
 * screen, marks a call as ongoing in the default preferences and fills the caller fields of
 * UserSession. It then calls requestCall, which sends the request in the background and parses the
 * reply into a CallStatus. Status 0 may play a looping ringtone and schedules a 25-second
 * no-answer handler; every other outcome shows an error text plus an ad placeholder. The flags
 * callLogged, ignored, callStopped and receiverRegistered are shared by the receiver, the delayed
 * handler, ignoreCall and the lifecycle methods, so history logging, audio restore and
 * unregistering each run at most once.
 */
package com.dalvevio.freetalk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvevio.freetalk.ApiModels.CallInvitation;
import com.dalvevio.freetalk.ApiModels.CallStatus;
import com.dalvevio.freetalk.api.quotations.QuotationsApi;
import com.dalvevio.freetalk.api.quotations.model.QuotationRequest;
import com.dalvevio.freetalk.api.quotations.model.QuotationResponse;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.Timer;

public class OutgoingCallActivity extends ItemClickListActivity {

	/**
	 * Background task started by requestCall; its onPostExecute drives all of the call screen's
	 * later UI.
	 */
	private AsyncTask<String, Void, String> fetchTask;
	/**
	 * Set in onCreate by the same chained assignment that fills the invitation's version.
	 */
	private int appVersion;
	// var to indicate whether to show ad or not.
	boolean showAd = false;

	/**
	 * Guards logCall so each activity writes at most one call-history row, however many exit paths
	 * run.
	 */
	private boolean callLogged = false;
	/**
	 * Set by ignoreCall; a status 0 reply arriving after the user left returns early, so no
	 * receiver is registered and no ringtone starts.
	 */
	private boolean ignored = false;
	/**
	 * Set by onStop or finishReceiver; the delayed no-answer handler checks it and returns early
	 * so it does not touch a screen that is already cleaned up.
	 */
	private boolean callStopped = false;
	/**
	 * Lets ignoreCall and onDestroy unregister finishReceiver only while it is actually
	 * registered.
	 */
	private boolean receiverRegistered = false;
	private Timer timer;
	/**
	 * Music-stream volume read before the ringtone raises it; each path that stops the ringtone
	 * writes it back.
	 */
	private int savedVolume;
	private AudioManager audioManager;
	private MediaPlayer ringtonePlayer;
	/**
	 * One-element shared array; the status 0 path resets its element to false once the no-answer
	 * handler is scheduled.
	 */
	public static Boolean[] ringLock={false};
	/**
	 * Registered only on the status 0 path. On the first broadcast it unregisters itself, stops
	 * the ringtone, restores speakerphone and music volume and closes the screen. It sets
	 * callStopped so the delayed action and onStop skip their own cleanup.
	 */
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			// Clearing receiverRegistered here keeps onDestroy from unregistering the receiver a
			// second time.
			unregisterReceiver(finishReceiver);
			receiverRegistered = false;
			callStopped = true;
			clearWindowFlags();
			if (ringtonePlayer != null) {
				ringtonePlayer.stop();
				ringtonePlayer.release();
				ringtonePlayer = null;
				audioManager.setSpeakerphoneOn(false);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			}
			if (timer != null)
				timer.cancel();
			finish();
		}

	};
	/**
	 * Created by loadAd and set back to null if loading fails, which makes showAdPlaceholder do
	 * nothing.
	 */
	AdView adView = null;

	/**
	 * Sends the call request off the UI thread, then picks one of four outcomes: ringing (status
	 * 0), parse failure, not installed (status 1 or 3), or could not reach.
	 */
	private void requestCall(String json) {

		fetchTask = new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {

				String response = null;
 
				// The account comes from the "userEmail" preference; the resulting credential
				// authorises the QuotationsApi client built below.
				GoogleAccountCredential credential = GoogleAccountCredential.usingAudience(
						getApplicationContext(), "server:client_id:YOUR_WEB_CLIENT_ID.apps.googleusercontent.com");

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				credential.setSelectedAccountName(prefs.getString("userEmail", null));
				QuotationsApi.Builder builder = new QuotationsApi.Builder(
						AndroidHttp.newCompatibleTransport(), new GsonFactory(),
						credential).setGoogleClientRequestInitializer(
						new GoogleClientRequestInitializer() {
							@Override
							public void initialize(AbstractGoogleClientRequest<?> httpRequest) {
								// Applies to every request this client sends.
								httpRequest.setDisableGZipContent(true);
							}
						});
				QuotationsApi service = builder.build();
				QuotationRequest qr = new QuotationRequest();
				qr.setCalleeId(UserSession.calleeId);
				qr.setCallerId(UserSession.callerId);
				qr.setCallerName(UserSession.callerName);
				qr.setVersion(MainActivity.getAppVersion(getApplicationContext()));
				QuotationResponse qrResponse;
				try {
					// An IOException is swallowed and leaves response null, which onPostExecute
					// reports as "Could not reach".
					qrResponse = service.get(qr).execute();
					if (qrResponse != null)
						response = qrResponse.toString();
				} catch (IOException e) {
					
				}
				return response;
			}

			@Override
			protected void onPostExecute(String response) {
				
				CallStatus status = null;
					
				// A null or empty reply falls through to the else branch at the end, which shows
				// "Could not reach".
				if (response != null && response != "") {
					
					Gson gson = new Gson();
					try {
						// If parsing fails, the catch shows a toast, logs the call, clears the
						// ongoing flag and closes the screen.
						status = gson.fromJson(response, CallStatus.class);
					} catch (JsonParseException e) {
						Toast.makeText(OutgoingCallActivity.this,
								"something went wrong, try later...",
								Toast.LENGTH_SHORT).show();
						logCall();
						UserSession.calleeId = "";
						setOnGoingCall("N");
						finish();
						return;
					}

					if (status.status == 0) {
						// The user already ignored the call while the request was in flight, so
						// nothing more is set up.
						if (ignored) {
							return;
						}
						if (finishReceiver != null) {
							IntentFilter filter = new IntentFilter(
									"ACTION_STRING_FINISH");
							registerReceiver(finishReceiver, filter);
							receiverRegistered = true;
						}
						AppFlags.isRelayOnly = status.isRelayOnly;
						
						final TextView errTxtView = (TextView) OutgoingCallActivity.this
								.findViewById(R.id.textViewErr);

						audioManager = (AudioManager) OutgoingCallActivity.this
								.getSystemService(AUDIO_SERVICE);
						// The ringtone plays only in normal ringer mode; otherwise ringtonePlayer
						// stays null and every cleanup path skips the audio restore.
						if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {

							ringtonePlayer = MediaPlayer
									.create(getApplicationContext(),
											R.raw.outgoing_ringtone);
							
							// Save the current music volume
							savedVolume = audioManager
									.getStreamVolume(AudioManager.STREAM_MUSIC);
							int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
							// Sets the music volume to three quarters of the maximum with integer
							// division; for a maximum of 15 that gives 7 + 3 = 10.
							audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume/2+maxVolume/4, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);


							ringtonePlayer.setLooping(true);
							// Routes the ringtone to the speaker; each stop path turns the speaker
							// off again.
							audioManager.setSpeakerphoneOn(true);
							ringtonePlayer.start();
						}
						// Final copies let the delayed runnable reach the player and audio
						// manager; the runnable still clears the ringtonePlayer field itself.
						final MediaPlayer player = ringtonePlayer;
						final AudioManager audio = audioManager;
						
						// Posted on the error view so the no-answer handler runs on the UI thread
						// 25 seconds later, unless callStopped is set by then.
						errTxtView.postDelayed(new Runnable() {
							@Override
							public void run() {
								onNoAnswer();
							}

							void onNoAnswer() {
								if (callStopped == true) {
									return;
								}
								clearWindowFlags();
								if (timer != null) {
									timer.cancel();
								}
								findViewById(R.id.imageBtnIgnore).setVisibility(
										View.GONE);
								getSupportActionBar().setTitle(UserSession.calleeName);
								getSupportActionBar().setSubtitle(""); 
								
								// Logging must come before calleeId is cleared, because logCall
								// reads UserSession.calleeId.
								logCall();
								UserSession.calleeId = "";

								if (player != null) {
									player.stop();
									audio.setSpeakerphoneOn(false);
									player.release();
									ringtonePlayer = null;
									audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
								}
								// Any exception from the view updates below is swallowed, so the
								// handler still completes.
								try {

									
									TextView frndName = (TextView) OutgoingCallActivity.this
											.findViewById(R.id.textViewFrndName);

									frndName.setText(UserSession.calleeName);
									frndName.setVisibility(View.GONE);
									errTxtView.setText(""
											+ UserSession.calleeName
											+ " is not available right now.\nPlease try again later.");
									errTxtView.setVisibility(View.VISIBLE);
									setOnGoingCall("N");
									showAd = true;
									showAdPlaceholder();
									findViewById(R.id.imageAvatar).setVisibility(View.GONE);
									findViewById(R.id.textLabel).setVisibility(View.GONE);
									findViewById(R.id.textBackground).setVisibility(View.GONE);
									
								} catch (Exception e) {
								}
							}
						}

						, 25 * 1000); // 25 seconds
						synchronized (ringLock[0]) {
							ringLock[0] = false;
						}
					} else {
						// Any status other than 1 or 3 shows "Could not reach"; statuses 1 and 3
						// show the not-installed screen with an invite button.
						if (status == null || (status.status != 1 && status.status != 3)) {
							getSupportActionBar().setTitle(UserSession.calleeName);
							getSupportActionBar().setSubtitle(""); 
							clearWindowFlags();
							findViewById(R.id.imageBtnIgnore).setVisibility(
									View.GONE);
							TextView txtviewerr = (TextView) OutgoingCallActivity.this
									.findViewById(R.id.textViewErr);
							txtviewerr.setText("Could not reach");
							txtviewerr.setVisibility(View.VISIBLE);
							findViewById(R.id.imageAvatar).setVisibility(
									View.GONE);
							findViewById(R.id.textLabel).setVisibility(View.GONE);
							findViewById(R.id.textBackground).setVisibility(View.GONE);
							logCall();
							UserSession.calleeId = "";
							
							showAd = true;
							showAdPlaceholder();
						} else {
							clearWindowFlags();
							getSupportActionBar().setTitle(UserSession.calleeName);
							getSupportActionBar().setSubtitle(""); 
							findViewById(R.id.imageBtnIgnore).setVisibility(
									View.GONE);
							TextView frndName = (TextView) OutgoingCallActivity.this
									.findViewById(R.id.textViewFrndName);
							frndName.setText(UserSession.calleeName);
							frndName.setVisibility(View.VISIBLE);
							final TextView txtviewErr = (TextView) OutgoingCallActivity.this
									.findViewById(R.id.textViewErr);
							txtviewErr
									.setText("user do not have this app installed");
							txtviewErr.setVisibility(View.VISIBLE);
							
							showAd = true;
							showAdPlaceholder();
							findViewById(R.id.imageAvatar).setVisibility(
									View.GONE);
							findViewById(R.id.textLabel).setVisibility(View.GONE);
							findViewById(R.id.textBackground).setVisibility(View.GONE);
							// let the user invite a friend
							Button inviteButton = (Button) OutgoingCallActivity.this
									.findViewById(R.id.btnMsgYourFrnd);
							// The click shares a store link built from this app's package name,
							// hides the button and the error text, then calls ignoreCall to leave
							// the screen.
							inviteButton
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View arg0) {
											Intent sendIntent = new Intent();
											sendIntent.setAction(Intent.ACTION_SEND);
											sendIntent
													.putExtra(
															Intent.EXTRA_TEXT,
															"Hi, install this app to call me for free : https://play.google.com/store/apps/details?id="
																	+ getPackageName());
											sendIntent.putExtra(
													Intent.EXTRA_SUBJECT,
													"FreeTalk");
											sendIntent.setType("text/plain");

											startActivity(Intent.createChooser(
													sendIntent,
													"Invite a friend"));
											arg0.setVisibility(View.GONE);
											txtviewErr.setVisibility(View.GONE);
											
											// handle the finish call stuff !
											ignoreCall(arg0);
										}
									});
							inviteButton.setVisibility(View.VISIBLE);
							
							// The call is logged as soon as the screen is shown, so the later
							// logCall inside ignoreCall is skipped because callLogged is already
							// true.
							logCall();
							UserSession.calleeId = "";

						}
					}
					

				} else {
					getSupportActionBar().setTitle(UserSession.calleeName);
					getSupportActionBar().setSubtitle(""); 
					clearWindowFlags();
					findViewById(R.id.imageBtnIgnore).setVisibility(
							View.GONE);
					TextView txtView = (TextView) OutgoingCallActivity.this
							.findViewById(R.id.textViewErr);
					txtView.setText("Could not reach");
					txtView.setVisibility(View.VISIBLE);
					

					findViewById(R.id.imageAvatar).setVisibility(View.GONE);
					findViewById(R.id.textLabel).setVisibility(View.GONE);
					findViewById(R.id.textBackground).setVisibility(View.GONE);
					logCall();
					UserSession.calleeId = "";
					
					showAd = true;
					showAdPlaceholder();
				}
				
			}
		};
		// doInBackground ignores these parameters and builds the request from the UserSession
		// fields.
		fetchTask.execute(null, json, null);
	}

	/**
	 * Writes the "onGoingCall" preference with a synchronous commit: "Y" in onCreate and "N" on
	 * the exit paths.
	 */
	private void setOnGoingCall(String value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("onGoingCall", value);
		editor.commit();
	}

	/**
	 * Removes the four window flags that onCreate added, so the screen can turn off and the
	 * keyguard can return.
	 */
	private void clearWindowFlags() {
		getWindow()
				.clearFlags(
						WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
								| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
								| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
								| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Inserts one history row tagged "fbdial" or "dial" depending on the account type; callers
	 * must run it before clearing UserSession.calleeId.
	 */
	private void logCall() {
		if (callLogged == false) {
			callLogged = true;
			CallHistoryDatabase historyDb = new CallHistoryDatabase(this);
			if (UserSession.accountType.equals("facebook"))
				historyDb.insertCallHistory(UserSession.calleeName, UserSession.calleeId, "0", 0, "fbdial");
			else
				historyDb.insertCallHistory(UserSession.calleeName, UserSession.calleeId, "0", 0, "dial");
			historyDb.close();
		}
	}

	/**
	 * Returns RESULT_OK with userManuallyExited=true, to the parent activity if this one is
	 * embedded in one, then finishes.
	 */
	private void exitManually() {
		setOnGoingCall("N");
		Intent intent=new Intent();
		intent.putExtra("userManuallyExited", true);

		if(getParent()==null){
			setResult(Activity.RESULT_OK,intent);
			}
			else{
				getParent().setResult(Activity.RESULT_OK,intent);			
			}
		finish();
		
	}

	/**
	 * Reached from onBackPressed with a null view and from the invite click; it unregisters the
	 * receiver if needed, logs the call and exits.
	 */
	public void ignoreCall(View view) {
		ignored = true;

		if (receiverRegistered) {
			unregisterReceiver(finishReceiver);
			receiverRegistered = false;
		}
		logCall();
		UserSession.calleeId = "";

		exitManually();

	}

	/**
	 * For example, a display 1080 pixels wide gives 540, which onCreate uses as the side of the
	 * square avatar.
	 */
	public int getHalfScreenWidth() {
		DisplayMetrics display = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(display);
		return (display.widthPixels / 2);
	}
	
	/**
	 * Clears the frame before adding the ad, so repeated calls leave a single copy of the ad in
	 * the layout.
	 */
	public void showAdPlaceholder(){
		if(adView != null){
			FrameLayout ad_div = (FrameLayout)findViewById(R.id.fl_adplaceholder);
			ad_div.setVisibility(View.VISIBLE);
			ad_div.removeAllViews();
			ad_div.addView(adView);
		}
	}
	/**
	 * The ad appears either here, once loading ends with showAd already true, or in
	 * showAdPlaceholder if an outcome comes after the load; whichever happens last displays it.
	 */
	public void loadAd(){
		adView = new AdView(getApplicationContext());
		AdRequest adRequest = new AdRequest.Builder()
		.addTestDevice("7418E360D09D88485D7474B418EBFA33")
		.addTestDevice("44BC6C949DB99F6A35FA47AB4468E0DD")
		.build();
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		// Full width and 250 high.
		adView.setAdSize(new AdSize(ViewGroup.LayoutParams.MATCH_PARENT, 250));
		adView.loadAd(adRequest);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				if(showAd){
					FrameLayout ad_div = (FrameLayout)findViewById(R.id.fl_adplaceholder);
					ad_div.setVisibility(View.VISIBLE);
					ad_div.removeAllViews();
					ad_div.addView(adView);
				}
			};
			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.d("AdMob Native ad", "failed to load");
				// Nulling the view keeps showAdPlaceholder from inserting an ad that failed to
				// load.
				adView = null;
			};
		});
	}
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		

		setContentView(R.layout.activity_outgoing_call);

		// Lets the call screen appear over the lock screen and stay lit; clearWindowFlags removes
		// these flags on every outcome.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setOnGoingCall("Y");
		SharedPreferences prefs1 = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		// The caller id is read from the key that matches the account type, and falls back to the
		// other key when that one is null.
		if (UserSession.accountType.equals("facebook"))
			UserSession.callerId = prefs1.getString("userIdFB", null);
		else
			UserSession.callerId = prefs1.getString("userId", null);
		if (UserSession.callerId == null && UserSession.accountType.equals("facebook")) {
			UserSession.callerId = prefs1.getString("userId", null);
		} else if (UserSession.callerId == null) {
			UserSession.callerId = prefs1.getString("userIdFB", null);
		}

		if (UserSession.accountType.equals("facebook")) {
			UserSession.callerName = prefs1.getString("userName", null);
			ImageView im = ((ImageView) findViewById(R.id.imageAvatar));
			// The avatar image is fetched for the callee id, using the display options shared with
			// the contacts fragment.
			String url = "http://graph.facebook.com/" + UserSession.calleeId
					+ "/picture?type=large";
			int halfScreenWidth = getHalfScreenWidth();
			im.getLayoutParams().width = halfScreenWidth;
			im.getLayoutParams().height = halfScreenWidth;
			if(!ImageLoader.getInstance().isInited()) {
				FacebookContactsFragment.initImageLoader(getApplicationContext());
			}
			ImageLoader.getInstance().displayImage(
					url, im,
					FacebookContactsFragment.imageOptions,
					FacebookContactsFragment.imageListener);//display options defined in the Facebook fragment.
			
		} else {
			// For other account types, the caller name is sent only when the
			// "passNameCallingWithNumber" preference is "Y".
			if(prefs1.getString("passNameCallingWithNumber", "N").equals("Y"))
				UserSession.callerName = prefs1.getString("userName", null);
			else
				UserSession.callerName = null;
		}

		CallInvitation invitation = new CallInvitation();
		invitation.calleeId = UserSession.calleeId;
		invitation.callerId = UserSession.callerId;
		invitation.version=appVersion = MainActivity.getAppVersion(getApplicationContext());
		invitation.callerName = UserSession.callerName;
		TextView txtView = ((TextView) findViewById(R.id.textLabel));
		txtView.setText("Calling to "+UserSession.calleeName);

		Gson gson = new Gson();
		String json = gson.toJson(invitation, CallInvitation.class);

		// The request starts before the ad loads; either may finish first, and showAd settles
		// which one places the ad.
		requestCall(json);
		
		loadAd();
	}
	
	@Override
	public void onStop() {
	
		super.onStop();
		// Runs its cleanup at most once and does not finish the activity or unregister the
		// receiver; onDestroy handles the receiver.
		if (callStopped == false) {
			callStopped = true;
			clearWindowFlags();
			if (ringtonePlayer != null) {
				ringtonePlayer.stop();
				ringtonePlayer.release();
				ringtonePlayer = null;
				audioManager.setSpeakerphoneOn(false);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			}
			if (timer != null)
				timer.cancel();
			
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back is handled like the ignore button: the call is logged and the activity exits with
		// the manual-exit result.
		ignoreCall(null);
	}

	@Override
	protected void onDestroy() {
		// Covers a ringing call that is destroyed before any finish broadcast arrives.
		if (receiverRegistered)
			unregisterReceiver(finishReceiver);
		super.onDestroy();
	}
}
