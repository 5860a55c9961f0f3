/*
 * Runs the full-screen incoming-call screen that GcmIntentService opens. It shows over the lock
 * screen, rings or vibrates according to the ringer mode, and after 20 seconds turns an unanswered
 * call into a missed-call notice and history entry. Accepting sends an answer to the backend
 * CallApi in a background task, then starts CallActivity from the returned configuration; ignoring
 * logs a received call. The "onGoingCall" busy flag is reset to "N" on ignore, timeout and a
 * failed answer. The intent in GcmBroadcastReceiver.currentIntent is completed on timeout, on
 * ignore and when the ringing screen is left.
 */
package com.dalvevio.freetalk;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvevio.freetalk.backend.callapi.CallApi;
import com.dalvevio.freetalk.backend.callapi.model.CallRequest;
import com.dalvevio.freetalk.backend.callapi.model.CallResponse;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.threebytes.wrtc.CallActivity;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomingCallActivity extends ItemClickListActivity {

    private String callerId = null;
    private String callerName = null;
    /**
     * Replaced in onCreate by the "version" extra.
     */
    private Integer callerVersion = 1;
    private RingerVolumeObserver volumeObserver;

    private MediaPlayer ringtonePlayer;
    private Vibrator vibrator;
    /**
     * The ringer mode read when ringing began; stopRinging uses it to decide whether to stop the
     * player or the vibrator.
     */
    private int ringerMode;
    /**
     * Stays true until accept, ignore or timeout; onStop closes the screen only while it is still
     * true.
     */
    private boolean isRinging = true;


    /**
     * Static so cancelTimeout can reach it without an instance. Each new screen cancels the
     * previous timer before replacing it.
     */
    public static Timer timeoutTimer;

    @Override
    public void onBackPressed() {
    }

    /**
     * Sends the answer to the backend off the main thread, then starts the call on the main
     * thread. If no configuration comes back, the screen closes and the busy flag is cleared.
     */
    private void requestCall(final ApiModels.CallSession callSession) {

        new AsyncTask<String, Void, String>() {
            // Builds a CallApi client authenticated with the account stored under "userEmail" and
            // sends the answer. It runs from doInBackground, off the main thread.
            protected String fetchCallConfig(String... params) {

                GoogleAccountCredential credential = GoogleAccountCredential.usingAudience(getApplicationContext(),
                        "server:client_id:" + "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com");

                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                credential.setSelectedAccountName(preferences.getString("userEmail", null));

                CallApi callApi =
                        new CallApi.Builder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), credential).setGoogleClientRequestInitializer(new GoogleClientRequestInitializer() {
                            @Override
                            public void initialize(AbstractGoogleClientRequest<?> abstractGoogleClientRequest) {


                                // Every request from this client is sent with gzip content
                                // compression disabled.
                                abstractGoogleClientRequest.setDisableGZipContent(true);
                            }
                        }).build();


                // Copies the answer flag, both user ids and both sides' app versions from the call
                // session.
                CallRequest request = new CallRequest();
                request.setHasAnswered(callSession.hasAnswered);
                request.setCalleeId(callSession.calleeId);
                request.setCallerId(callSession.callerId);
                request.setVersion(callSession.version);
                request.setVersionRemote(callSession.versionRemote);

                CallResponse model;
                String modelString = null;
                try {
                    // An IOException or a null response leaves modelString null, and
                    // applyCallConfig then closes the screen without a call.
                    model = callApi.respondToCall(request).execute();
                    if (model == null) return null;
                    // The response's string form is what applyCallConfig parses, once with Gson
                    // and once with org.json.
                    modelString =  model.toString();

                } catch (IOException e) {
                    // No call configuration; null is returned below.
                }


                return modelString;
            }

            @Override
            protected String doInBackground(String... params) {
                return fetchCallConfig(params);
            }


            // Runs on the main thread through onPostExecute, so it can start activities and finish
            // this one.
            protected void applyCallConfig(String modelString) {

                if (modelString == null || modelString == "") {
                    setOngoingCall("N");
                    finish();
                    return;
                }

                ApiModels.CallConfig callConfig = null;

                Gson gson = new Gson();
                try {
                    // Gson fills in the web socket URL, bit rates and frame rate; malformed text
                    // clears the busy flag and closes the screen.
                    callConfig = gson.fromJson(modelString, ApiModels.CallConfig.class);
                } catch (JsonSyntaxException e1) {
                    setOngoingCall("N");
                    finish();
                    return;
                }

                String wsUrl = callConfig.webSocketURL;

                int videoBitRate = callConfig.videoBitRate;
                int audioBitRate = callConfig.audioBitRate;
                int videoFPS = callConfig.videoFPS;


                String pcIcePrimaryStun;
                // Uses the same layout as GcmIntentService: the first pcConfig ICE server's "urls"
                // becomes a STUN entry with empty credentials, followed by one TURN entry per
                // turnData URI with shared credentials. A JSONException keeps only the entries
                // added so far, possibly none.
                JSONArray iceServers = new JSONArray();
                try {

                    JSONObject jroot = new JSONObject(modelString);
                    JSONObject jdat = new JSONObject(jroot.getString("pcConfig"));
                    JSONArray  jarr = new JSONArray(jdat.getString("iceServers"));
                    JSONObject iceServer = (JSONObject) jarr.get(0);
                    pcIcePrimaryStun =  iceServer.getString("urls");
                    JSONObject turnData = new JSONObject(jroot.getString("turnData"));
                    String  turnUsername = turnData.getString("username");
                    String  turnPassword = turnData.getString("password");
                    JSONArray turnUris = new JSONArray(turnData.getString("uris"));


                    JSONObject stun = new JSONObject();
                    stun.put("uri", pcIcePrimaryStun);
                    stun.put("username", "");
                    stun.put("password", "");


                    iceServers.put(stun);

                    for (int i = 0; i < turnUris.length(); i++) {

                        JSONObject turn = new JSONObject();
                        turn.put("uri", turnUris.getString(i));
                        turn.put("username", turnUsername);
                        turn.put("password", turnPassword);

                        iceServers.put(turn);

                    }


                } catch (JSONException e2) {
                }


                Intent callActivityIntent = new Intent(IncomingCallActivity.this, CallActivity.class);
                callActivityIntent.putExtra("com.threebytes.wrtc.VIDEO_CALL", false);
                callActivityIntent.putExtra("com.threebytes.wrtc.VIDEO_WIDTH", 320);
                callActivityIntent.putExtra("com.threebytes.wrtc.VIDEO_HEIGHT", 240);
                callActivityIntent.putExtra("com.threebytes.wrtc.VIDEO_BITRATE", videoBitRate);
                callActivityIntent.putExtra("com.threebytes.wrtc.AUDIO_BITRATE", audioBitRate);
                callActivityIntent.putExtra("com.threebytes.wrtc.VIDEO_FPS", videoFPS);
                // INITIATOR is true on this answering side and false in the caller's launch from
                // GcmIntentService.
                callActivityIntent.putExtra("com.threebytes.wrtc.INITIATOR", true);
                callActivityIntent.putExtra("com.threebytes.wrtc.WS_URL", wsUrl);
                callActivityIntent.putExtra("com.threebytes.wrtc.ICE_SERVERS", iceServers.toString());
                // CLIENT_ID is this user's id chosen in onCreate, and REMOTE_CLIENT_ID is the
                // caller.
                callActivityIntent.putExtra("com.threebytes.wrtc.CLIENT_ID", UserSession.userId);
                callActivityIntent.putExtra("com.threebytes.wrtc.REMOTE_CLIENT_ID", callerId);
                startActivity(callActivityIntent);
                // Closes the ringing screen once the call screen has been launched.
                finish();

            }

            @Override
            protected void onPostExecute(String result) {

                applyCallConfig(result);

            }
        }.execute(null, null, null);


    }


    /**
     * Posts to the same slot, 12345, as GcmIntentService's missed-call notice, so the newest
     * notice replaces the older. It also logs "missed" or "fbmissed" against callerId and clears
     * the busy flag so later calls can ring.
     */
    private void showMissedCall(String displayName) {

        String title = "Missed call...";
        String subtitle = "Missed call from " + displayName;

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


        Intent notificationIntent = new Intent(this, MainActivity.class);


        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);


        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_gcm)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(subtitle)
                        )
                        .setContentText(subtitle);

        mBuilder.setContentIntent(contentIntent);
        notificationManager.notify(12345, mBuilder.build());


        CallHistoryDatabase callHistoryDatabase = new CallHistoryDatabase(this);
        if (UserSession.callSource.equals("facebook")) {
            callHistoryDatabase.insertCallHistory(displayName, callerId, "0", 0, "fbmissed");
        } else {
            callHistoryDatabase.insertCallHistory(displayName, callerId, "0", 0, "missed");
        }
        callHistoryDatabase.close();


        setOngoingCall("N");


    }

    /**
     * Uses the same key and values as GcmIntentService.setOngoingCall; writing "N" lets the next
     * incoming push ring.
     */
    private void setOngoingCall(String onGoingCallStatus) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("onGoingCall", onGoingCallStatus);
        editor.commit();


    }

    /**
     * Timer.cancel discards the pending TimeoutTask; the method does nothing when no timer has
     * been created yet.
     */
    public static void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();

        }
    }

    // Turns an unanswered call into a missed call.
    class TimeoutTask extends TimerTask {
        /**
         * Copied from the activity in onCreate before the task is scheduled.
         */
        public String callerName;

        @Override
        public void run() {

            showMissedCall(callerName);
            isRinging = false;
            stopRinging();
            GcmBroadcastReceiver.completeWakefulIntent(GcmBroadcastReceiver.currentIntent);
            finish();


        }
    }

    private TimeoutTask timeOutTask;

    /**
     * Stops the alert onCreate started, chosen by the saved ringerMode: the looping player in
     * normal mode or the vibrator in vibrate mode; silent mode started neither. Later calls find
     * the player null and skip it.
     */
    private void stopRinging() {

        getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);

        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            if (ringtonePlayer != null) {
                ringtonePlayer.stop();
            }
        } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            if (vibrator != null) {
                vibrator.cancel();
            }
        }
        // The ringing never restarts, so the player is released the first time.
        if (ringtonePlayer != null) {
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
    }


    public void acceptCall(View v) {
        // Disabling the view stops a second tap from sending a second answer, and stopping the
        // timer keeps the timeout from logging a missed call while the call connects.
        v.setEnabled(false);
        isRinging = false;
        stopRinging();
        cancelTimeout();

        TextView textLabel = (TextView) findViewById(R.id.textLabel);
        textLabel.setText("Connecting to " + callerName);

        v.setVisibility(View.INVISIBLE);

        ImageView imageView = (ImageView) findViewById(R.id.imageBtnIgnore);
        imageView.setVisibility(View.INVISIBLE);

        imageView = (ImageView) findViewById(R.id.imageBtnIgnoreResponse);
        imageView.setVisibility(View.VISIBLE);

        // callerId is the remote caller and calleeId is this user, because this device is the one
        // answering.
        ApiModels.CallSession callSession = new ApiModels.CallSession();
        callSession.hasAnswered = true;
        callSession.callerId = callerId;
        callSession.calleeId = UserSession.userId;

        // version is this app's own version, and versionRemote is the caller's version from the
        // push.
        callSession.version = MainActivity.getAppVersion(getApplicationContext());
        callSession.versionRemote = callerVersion;


        requestCall(callSession);


    }

    /**
     * In order, this stops the alert and timer, clears the busy flag, logs "received" or
     * "fbreceived" for the call source, completes the wakeful intent and closes the screen.
     */
    public void ignoreCall(View v) {
        v.setEnabled(false);
        stopRinging();
        isRinging = false;
        cancelTimeout();
        setOngoingCall("N");

        CallHistoryDatabase callHistoryDatabase = new CallHistoryDatabase(this);
        if (UserSession.callSource.equals("facebook")) {
            callHistoryDatabase.insertCallHistory(callerName, callerId, "0", 0, "fbreceived");
        } else {
            callHistoryDatabase.insertCallHistory(callerName, callerId, "0", 0, "received");
        }
        callHistoryDatabase.close();

        GcmBroadcastReceiver.completeWakefulIntent(GcmBroadcastReceiver.currentIntent);

        finish();
    }

    public int getHalfWidth() {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Integer division drops a leftover pixel; for example, a width of 1080 gives 540 and 1081
        // also gives 540.
        int halfWidth = metrics.widthPixels / 2;
        return halfWidth;

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_incoming_call);
        // Lets the screen appear over the lock screen, wake the display and keep it on while
        // ringing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bundle extras = getIntent().getExtras();
        callerId = extras.getString("com.dalvevio.freetalk.callerId");
        callerName = extras.getString("com.dalvevio.freetalk.callerName");
        // getInt returns 0 when the extra is absent.
        callerVersion = extras.getInt("com.dalvevio.freetalk.version");

        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // For example, with source "facebook", no "userIdFB" and "userId" set to "u1", the
        // fallback below leaves the user id as "u1".
        if (UserSession.callSource.equals("facebook")) {
            UserSession.userId = userPrefs.getString("userIdFB", null);
        } else {
            UserSession.userId = userPrefs.getString("userId", null);
        }

        // Fall back to the other account's id when the preferred one is missing.
        if (UserSession.userId == null && UserSession.callSource.equals("facebook")) {
            UserSession.userId = userPrefs.getString("userId", null);
        } else if (UserSession.userId == null) {
            UserSession.userId = userPrefs.getString("userIdFB", null);
        }


        // Records the caller as the remote party in UserSession.
        UserSession.remoteId = callerId;
        UserSession.remoteName = callerName;


        TextView textLabel = (TextView) findViewById(R.id.textLabel);
        textLabel.setText("Call from " + callerName);

        // Created before ringing starts, so its baseline volume and mode are the values in place
        // before the alert.
        volumeObserver = new RingerVolumeObserver(this, new Handler());

        // Registered with notifyForDescendants true on Settings.System, so a change to any system
        // setting, including ring volume, reaches onChange.
        getApplicationContext().getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, volumeObserver);

        if (UserSession.callSource.equals("facebook")) {
            ImageView friendProfilePic = (ImageView) findViewById(R.id.imageAvatar);
            String imageUrl = "http://graph.facebook.com/" + callerId + "/picture?type=large";
            ImageLoader imageLoader = ImageLoader.getInstance();
            if (!imageLoader.isInited()) {
                // Initialises the shared ImageLoader the first time it is needed.
                FacebookContactsFragment.initImageLoader(getApplicationContext());
            }
            // Sets both sides of the avatar to half the screen width, making it square.
            friendProfilePic.getLayoutParams().width = friendProfilePic.getLayoutParams().height = getHalfWidth();
            imageLoader.displayImage(imageUrl, friendProfilePic, FacebookContactsFragment.imageOptions, FacebookContactsFragment.imageListener);
        }

        // Any failure while preparing the alert is swallowed, so the screen still shows and times
        // out silently.
        try {
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

            ringtonePlayer = new MediaPlayer();
            ringtonePlayer.setDataSource(IncomingCallActivity.this, alert);


            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            ringerMode = audioManager.getRingerMode();


            if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                ringtonePlayer.setLooping(true);
                // The player loops on STREAM_RING, so the ring volume setting applies to it.
                ringtonePlayer.prepare();
                ringtonePlayer.start();
            } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // The pattern is in milliseconds: wait 0, vibrate 2000, pause 1000, vibrate 2000,
                // pause 1000. Repeat index 1 loops from the first vibration and skips the initial
                // zero wait.
                long[] vibratorPattern = {0, 2000, 1000, 2000, 1000};
                vibrator.vibrate(vibratorPattern, 1);

            }
        } catch (Exception e) {
        }

        // Cancels a timer left by an earlier screen, so its task cannot close this one.
        cancelTimeout();
        timeoutTimer = new Timer();
        timeOutTask = new TimeoutTask();
        timeOutTask.callerName = callerName;
        // 20 * 1000 ms gives 20 seconds before the call counts as missed.
        timeoutTimer.schedule(timeOutTask, 20 * 1000);



    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Leaving the screen while it rings with the display on closes it. When the display is
        // off, the screen stays, so the call keeps ringing.
        if (isRinging && pm.isScreenOn()) {

            stopRinging();
            GcmBroadcastReceiver.completeWakefulIntent(GcmBroadcastReceiver.currentIntent);

            finish();

        }
    }

    // Silences the ringing as soon as the user changes the ring volume or ringer mode.
    public class RingerVolumeObserver extends ContentObserver {
        Context context;
        int initialVolume;
        int initialRingerMode;

        public RingerVolumeObserver(Context c, Handler handler) {
            super(handler);
            context = c;
            AudioManager audio = (AudioManager)
                    context.getSystemService(Context.AUDIO_SERVICE);
            // The ring volume and ringer mode captured here are the baseline that every later
            // change is compared against.
            initialVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
            initialRingerMode = audio.getRingerMode();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            AudioManager audio = (AudioManager)
                    context.getSystemService(Context.AUDIO_SERVICE);
            int volumeTemp = audio.getStreamVolume(AudioManager.STREAM_RING);


            int ringerModeTemp = audio.getRingerMode();


            if (ringerModeTemp != initialRingerMode || volumeTemp != initialVolume) {
                stopRinging();
            }
        }
    }


}
