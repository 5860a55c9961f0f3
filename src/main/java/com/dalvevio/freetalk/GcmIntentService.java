/*
 * Handles each push message on the IntentService worker thread and sorts it by its extras into one
 * of several paths. A custom message becomes a tappable notification, and an install notice marks
 * a known contact in the call history database. A true answer to this user's outgoing call starts
 * the call screen. Any other message is an incoming call: it opens IncomingCallActivity, or it is
 * logged as missed while the "onGoingCall" preference is "Y". That preference is the busy flag
 * shared with IncomingCallActivity, and UserSession's static fields carry the caller, callee and
 * call source between them.
 */
package com.dalvevio.freetalk;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Contacts.People;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.threebytes.wrtc.CallActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    /**
     * A fixed id, so each new custom-message notification replaces the previous one instead of
     * stacking up.
     */
    public static final int NOTIFICATION_ID = 989898;
    /**
     * Assigned only inside showMissedCallNotification, just before it is used.
     */
    private NotificationManager notificationManager;

    public GcmIntentService() {
        // The name passed to IntentService labels its worker thread.
        super("GcmIntentService");
    }

    // An unregistered user is treated as busy, so incoming calls become missed calls.
    private String isCallOngoing() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The default "N" means a device that never stored the flag counts as free.
        String onGoingCall = settings.getString("onGoingCall", "N");
        Boolean reg = settings.getBoolean("isRegisteredWithUs", false);
        if (!reg) {
            return "Y";
        } else {
            return onGoingCall;
        }
    }

    /**
     * Returns the display name of the contact whose number matches, or the number itself when no
     * contact matches. Callers recognise a known contact by comparing the result with the input;
     * for example, "5551234" with no matching contact comes back as "5551234".
     */
    private String lookupContactName(String phoneNumber) {
        String result = phoneNumber;

        Uri uri;
        String[] projection;

        // API level 5 and later use the ContactsContract phone lookup, while older releases use
        // the legacy contacts filter with its own name column.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            uri = Uri.parse("content://com.android.contacts/phone_lookup");
            projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};
        } else {
            uri = Uri.parse("content://contacts/phones/filter");
            projection = new String[]{People.NAME};
        }

        // The number is URI-encoded and appended as the last path segment, which is how both
        // lookup URIs receive the number to match.
        uri = Uri.withAppendedPath(uri, Uri.encode(phoneNumber));
        Cursor cursor = this.getContentResolver().query(uri, projection, null, null, null);

        // Only the first matching row is read, so a number shared by several contacts yields
        // whichever name the provider returns first.
        if (cursor.moveToFirst()) {
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Builds a notification from the "title", "subtitle" and "datalink" extras, using the subtitle
     * both as the short text and as the expanded big text.
     */
    private void showNotification(Bundle extras) {

        String title = extras.getString("title");
        String subtitle = extras.getString("subtitle");
        String datalink = extras.getString("datalink");

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);

        Intent notificationIntent = null;

        // With no link, tapping opens MainActivity; with a link, tapping sends a VIEW intent for
        // that URI to whichever app handles it.
        if (datalink == null || datalink.equals("")) {
            notificationIntent = new Intent(this, MainActivity.class);
        } else {
            notificationIntent = new Intent(Intent.ACTION_VIEW);
            notificationIntent.setData(Uri.parse(datalink));
        }


        // Request code 0 with FLAG_UPDATE_CURRENT means a matching pending intent that already
        // exists keeps its identity and takes this intent's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_gcm)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_stat_gcm_large))
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(subtitle)
                        )
                        .setContentText(subtitle)
                        .setAutoCancel(true);

        mBuilder.setContentIntent(contentIntent);
        mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
    }


    /**
     * Posts a missed-call notification and records the call in CallHistoryDatabase, tagged by
     * UserSession.callSource, which the incoming-call branch sets before calling here.
     */
    private void showMissedCallNotification(String callerName, String callerNumber) {

        String title = "Missed call...";
        String subtitle = "Missed call from " + callerName;

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, MainActivity.class);


        // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task, dropping any activities
        // already stacked in it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);


        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_gcm)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_stat_gcm_large))
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(subtitle)
                        )
                        .setContentText(subtitle);

        mBuilder.setContentIntent(contentIntent);
        // Id 12345 is also used by IncomingCallActivity.showMissedCall, so the latest missed call
        // from either place replaces the earlier notice.
        notificationManager.notify(12345, mBuilder.build());

        CallHistoryDatabase callHistoryDatabase = new CallHistoryDatabase(this);
        // A "facebook" source is stored as "fbmissed" and any other source as "missed".
        if (UserSession.callSource.equals("facebook")) {
            callHistoryDatabase.insertCallHistory(callerName, callerNumber, "0", 0, "fbmissed");
        } else {
            callHistoryDatabase.insertCallHistory(callerName, callerNumber, "0", 0, "missed");
        }
        callHistoryDatabase.close();

    }

    /**
     * Writes the shared busy flag that isCallOngoing reads and IncomingCallActivity resets to "N".
     * commit writes synchronously, so the value is stored before the service moves on.
     */
    private void setOngoingCall(String onGoingCallStatus) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("onGoingCall", onGoingCallStatus);
        editor.commit();

    }

    /**
     * Sets the history flag for the caller's number to "1" through CallHistoryDatabase.updateFlag.
     */
    private void markContactAsFriend(String callerNumber, String callerName) {

        CallHistoryDatabase callHistoryDatabase = new CallHistoryDatabase(getApplicationContext());
        callHistoryDatabase.updateFlag(callerNumber, "1");
        callHistoryDatabase.close();

    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();


        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // getMessageType separates ordinary messages from send errors and deleted-message notices;
        // only ordinary messages are acted on.
        String messageType = gcm.getMessageType(intent);


        // An intent with empty extras, or with a non-message type, skips every branch and reaches
        // only the final currentIntent assignment.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                String custommsg = extras.getString("custommsg", null);
                String regmsg = extras.getString("msg", null);
                String hasAnsweredText = extras.getString("hasAnswered", null);
                Boolean hasAnswered = false;

                // The branches are tried in order, so a message carrying both "custommsg" and
                // "hasAnswered" is only shown as a notification.
                if (custommsg != null) {
                    showNotification(extras);
                    GcmBroadcastReceiver.completeWakefulIntent(intent);
                    return;

                } else if (regmsg != null && regmsg.equals("have installed this app.")) {

                    // The install notice names the new user's number in "callerId".
                    String callerNumber = extras.getString("callerId");
                    String callerName = lookupContactName(callerNumber);

                    // Only known contacts are marked as friends on FreeTalk.
                    if (!callerNumber.equals(callerName)) {
                        markContactAsFriend(callerNumber, callerName);
                    }
                    GcmBroadcastReceiver.completeWakefulIntent(intent);
                    return;


                } else if (hasAnsweredText != null) {
                    // Boolean.valueOf accepts "true" in any letter case. For example, "TRUE"
                    // starts the call, while "false" or "yes" reach the else branch, which only
                    // completes the intent.
                    hasAnswered = Boolean.valueOf(hasAnsweredText);

                    if (hasAnswered.booleanValue()) {

                        String calleeId = extras.getString("calleeId");


                        // Start the call only once, even if several answers arrive.
                        synchronized (OutgoingCallActivity.ringLock[0]) {
                            if (!OutgoingCallActivity.ringLock[0]) {


                                // Setting the flag while holding the lock makes every later answer
                                // take the else branch and return.
                                OutgoingCallActivity.ringLock[0] = true;
                            } else {
                                GcmBroadcastReceiver.completeWakefulIntent(intent);
                                return;
                            }
                        }
                        // The callee is the other side of this call, logged when it ends.
                        UserSession.remoteId = calleeId;
                        UserSession.remoteName = UserSession.calleeName;

                        Intent closeOutgoingActivityIntent = new Intent();
                        closeOutgoingActivityIntent.setAction("ACTION_STRING_FINISH");
                        sendBroadcast(closeOutgoingActivityIntent);

                        // Marks the device busy, so a call arriving during this one is logged as
                        // missed.
                        setOngoingCall("Y");

                        // Built as a list of uri/username/password objects. The first entry takes
                        // the first pcConfig ICE server's "urls" as STUN with empty credentials,
                        // followed by one TURN entry per turnData URI sharing its username and
                        // password; for example, two TURN URIs give three entries.
                        JSONArray iceServers = new JSONArray();
                        // A JSONException stops the build at that point, and the call starts with
                        // whatever entries were already added, possibly none.
                        try {

                            JSONObject  pcConfig = new JSONObject(extras.getString("pcConfig"));
                            JSONArray pcIceServers = new JSONArray(pcConfig.getString("iceServers"));
                            JSONObject pcIceServer = (JSONObject) pcIceServers.get(0);
                            String  pcIcePrimaryStun = pcIceServer.getString("urls");
                            JSONObject turnData = new JSONObject(extras.getString("turnData"));
                            String  turnUsername = turnData.getString("username");
                            String  turnPassword = turnData.getString("password");
                            JSONArray turnUris = new JSONArray(turnData.getString("uris"));


                            JSONObject stun = new JSONObject();
                            stun.put("uri", pcIcePrimaryStun);
                            stun.put("username", "");
                            stun.put("password",  "");


                            iceServers.put(stun);

                            for (int i = 0; i < turnUris.length(); i++) {

                                JSONObject turn = new JSONObject();
                                turn.put("uri", turnUris.getString(i));
                                turn.put("username", turnUsername);
                                turn.put("password", turnPassword);

                                iceServers.put(turn);

                            }


                        } catch (JSONException e) {}


                        String wsUrl = extras.getString("webSocketURL");
                        // The bit rates and frame rate arrive as strings; a missing or non-numeric
                        // value makes parseInt throw NumberFormatException.
                        int videoBitRate = Integer.parseInt(extras.getString("videoBitRate"));
                        int audioBitRate = Integer.parseInt(extras.getString("audioBitRate"));
                        int videoFPS = Integer.parseInt(extras.getString("videoFPS"));


                        Intent callActivityIntent = new Intent(this, CallActivity.class);


                        // Starts an audio-only call at a fixed 320x240 size. INITIATOR is false on
                        // this side, while IncomingCallActivity passes true on the answering side.
                        callActivityIntent.putExtra("com.threebytes.wrtc.VIDEO_CALL", false);
                        callActivityIntent.putExtra("com.threebytes.wrtc.VIDEO_WIDTH", 320);
                        callActivityIntent.putExtra("com.threebytes.wrtc.VIDEO_HEIGHT", 240);
                        callActivityIntent.putExtra("com.threebytes.wrtc.VIDEO_BITRATE", videoBitRate);
                        callActivityIntent.putExtra("com.threebytes.wrtc.AUDIO_BITRATE", audioBitRate);
                        callActivityIntent.putExtra("com.threebytes.wrtc.VIDEO_FPS", videoFPS);
                        callActivityIntent.putExtra("com.threebytes.wrtc.INITIATOR", false);
                        callActivityIntent.putExtra("com.threebytes.wrtc.WS_URL", wsUrl);
                        callActivityIntent.putExtra("com.threebytes.wrtc.ICE_SERVERS", iceServers.toString());
                        callActivityIntent.putExtra("com.threebytes.wrtc.CLIENT_ID", UserSession.userId);
                        callActivityIntent.putExtra("com.threebytes.wrtc.REMOTE_CLIENT_ID", calleeId);
                        // NEW_TASK is required because a Service, not an Activity, starts this
                        // activity.
                        callActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(callActivityIntent);

                    } else {
                        GcmBroadcastReceiver.completeWakefulIntent(intent);
                    }
                } else {
                    // Stored so that IncomingCallActivity can complete this intent when the call
                    // times out, is ignored or the ringing screen is left.
                    GcmBroadcastReceiver.currentIntent = intent;

                    Intent incomingCallActivityIntent = new Intent(this, IncomingCallActivity.class);
                    incomingCallActivityIntent.putExtra("com.dalvevio.freetalk.callerId", extras.getString("callerId"));

                    String callerName = extras.getString("callerName");
                    String callerId = extras.getString("callerId");
                    // A non-empty "callerName" extra marks a "facebook" call and is shown as sent.
                    // Otherwise the name comes from device contacts, falling back to the number.
                    if (callerName != null && !callerName.equals("")) {
                        incomingCallActivityIntent.putExtra("com.dalvevio.freetalk.callerName", extras.getString("callerName"));
                        // The call source is set before the busy check, so the missed-call log and
                        // IncomingCallActivity both tag history with the right source.
                        UserSession.callSource = "facebook";
                    } else {
                        incomingCallActivityIntent.putExtra("com.dalvevio.freetalk.callerName", lookupContactName(extras.getString("callerId")));
                        UserSession.callSource = "";
                    }

                    // Resolves the local name used by the missed-call log, because the extra above
                    // was filled directly without changing this variable.
                    if (callerName == null || callerName.equals("")) {
                        callerName = lookupContactName(callerId);
                    }

                    // Ends handling without ringing when no name could be resolved.
                    if (callerName == null) {
                        GcmBroadcastReceiver.completeWakefulIntent(intent);
                        return;
                    }

                    // A call that arrives while the device is busy is logged as missed and never
                    // opens the incoming-call screen.
                    if (isCallOngoing().equals("Y")) {
                        showMissedCallNotification(callerName, callerId);
                        GcmBroadcastReceiver.completeWakefulIntent(intent);
                        return;
                    }


                    // Set before the activity starts, so another call arriving while this one
                    // rings is turned away.
                    setOngoingCall("Y");

                    // The caller's app version is forwarded as an int; IncomingCallActivity sends
                    // it back as versionRemote when the call is answered.
                    incomingCallActivityIntent.putExtra("com.dalvevio.freetalk.version", Integer.parseInt(extras.getString("version")));
                    incomingCallActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(incomingCallActivityIntent);
                }

            }
        }

        // Reached by every path that did not return early, including the answered-call path and
        // messages that matched no branch.
        GcmBroadcastReceiver.currentIntent = intent;

    }


}
