/*
 * Drives whole call flows under Robolectric against the backend replacement. Outgoing cases ring a
 * registered callee, offer an invite to an unregistered one and report an unreachable server.
 * Incoming cases ring with the phonebook name, log a missed call while busy, accept, ignore, time
 * out and stop ringing on a ringer change. Other cases handle a duplicated answer push, custom and
 * installed pushes, and call logging with durations. Each side is set up through the userId
 * preference and UserSession before its activity is built. The caller is 3001234567 and the callee
 * 3007654321, and pushes are queued with GoogleCloudMessaging.push and delivered through
 * deliverPushes.
 */
package com.dalvevio.freetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.dalvevio.freetalk.backend.callapi.CallApi;
import com.dalvevio.freetalk.backend.callapi.model.CallRequest;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.threebytes.wrtc.CallActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public class CallTest extends AppTestBase {

    /**
     * The speakerphone state of this manager is how the tests see that an outgoing call is ringing
     * and that it has stopped.
     */
    private final AudioManager audio = (AudioManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);

    /**
     * Sets the caller id and the callee before the activity is built, so the screen starts with
     * them. accountType "phonebook" selects the phonebook callee case.
     */
    private OutgoingCallActivity call(String calleeId, String calleeName) {
        prefs("userId", "3001234567");
        UserSession.calleeId = calleeId;
        UserSession.calleeName = calleeName;
        UserSession.accountType = "phonebook";
        return Robolectric.buildActivity(OutgoingCallActivity.class).setup().get();
    }

    /** The ringing screen, as GcmIntentService opens it for the push it holds. */
    private IncomingCallActivity ringing() {
        // A non-null intent stands where GcmBroadcastReceiver would keep the push being rung. The
        // extras match what the ringing screen is opened with, including version 1.
        GcmBroadcastReceiver.currentIntent = new Intent();
        prefs("userId", "3007654321");
        Intent intent = new Intent(app, IncomingCallActivity.class)
                .putExtra("com.dalvevio.freetalk.callerId", "3001234567")
                .putExtra("com.dalvevio.freetalk.callerName", "Alice")
                .putExtra("com.dalvevio.freetalk.version", 1);
        return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The call log, a "name number duration flag" line a call, newest first. */
    private List<String> callLog() {
        List<String> rows = new java.util.ArrayList<String>();
        CallHistoryDatabase db = new CallHistoryDatabase(app);
        Cursor c = db.getCallHistory();
        while (c.moveToNext()) {
            rows.add(c.getString(1) + " " + c.getString(2) + " " + c.getString(3) + " " + c.getString(5));
        }
        db.close();
        return rows;
    }

    /**
     * The arguments are key and value pairs. The push is queued and then delivered at once.
     */
    private void push(String regId, String... keysAndValues) {
        Map<String, String> data = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        GoogleCloudMessaging.push(regId, data);
        deliverPushes(regId);
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void registeredCalleeRingsThenIsNotAvailable() throws Exception {
        registerUser("3007654321", "Eve", "reg-eve");
        OutgoingCallActivity outgoing = call("3007654321", "Eve");
        assertEquals("Calling to Eve", text(outgoing, R.id.textLabel));
        // The speakerphone turning on shows the call has started ringing. By then the ring push
        // for Eve is queued under reg-eve.
        waitFor(audio::isSpeakerphoneOn);
        Map<String, String> ring = GoogleCloudMessaging.takePushes("reg-eve").get(0);
        assertEquals("3001234567", ring.get("callerId"));

        // Advances the looper clock by 25 s without real waiting, which is past the point where
        // the screen gives up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals("Eve is not available right now.\nPlease try again later.", text(outgoing, R.id.textViewErr));
        assertFalse(audio.isSpeakerphoneOn());

        // Leaving with back returns userManuallyExited=true, logs one dial row of 00:00 and resets
        // onGoingCall to "N".
        outgoing.onBackPressed();
        assertTrue(shadowOf(outgoing).getResultIntent().getBooleanExtra("userManuallyExited", false));
        assertEquals(java.util.Arrays.asList("Eve 3007654321 00:00 dial"), callLog());
        assertEquals("N", pref("onGoingCall"));
    }

    @Test
    public void calleeWithoutTheAppIsOfferedAnInvite() throws Exception {
        // 3000000000 is never registered, so the backend reports that the callee lacks the app.
        OutgoingCallActivity outgoing = call("3000000000", "Zed");
        waitFor(() -> text(outgoing, R.id.textViewErr).length() > 0);
        assertEquals("user do not have this app installed", text(outgoing, R.id.textViewErr));
        // The invite button opens a share chooser and finishes the screen. The attempt is still
        // logged once.
        outgoing.findViewById(R.id.btnMsgYourFrnd).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(outgoing).getNextStartedActivity().getAction());
        assertTrue(outgoing.isFinishing());
        assertEquals(1, callLog().size());
    }

    @Test
    public void unreachableServerShowsCouldNotReach() throws Exception {
        // Nothing listens on port 1, so the connection is refused. Setting the property here
        // overrides the one set in @Before, for clients built afterwards.
        System.setProperty("freetalk.rootUrl", "http://127.0.0.1:1/_ah/api/");
        OutgoingCallActivity outgoing = call("3007654321", "Eve");
        waitFor(() -> text(outgoing, R.id.textViewErr).length() > 0);
        assertEquals("Could not reach", text(outgoing, R.id.textViewErr));
        assertEquals(java.util.Arrays.asList("Eve 3007654321 00:00 dial"), callLog());
    }

    @Test
    public void incomingCallPushRingsWithTheContactsName() {
        // The phonebook keeps the number formatted, and the push sends an empty callerName, so the
        // name Alice can only come from the last-10-digit lookup.
        phonebook.add(new String[] {"Alice", "+92 300 1234567"});
        prefs("isRegisteredWithUs", true);
        push("reg-me", "callerId", "3001234567", "callerName", "", "version", "1");
        Intent ring = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), ring.getComponent().getClassName());
        assertEquals("Alice", ring.getStringExtra("com.dalvevio.freetalk.callerName"));
        assertEquals("Y", pref("onGoingCall"));
    }

    @Test
    public void incomingCallWhileBusyIsAMissedCall() {
        // onGoingCall "Y" marks the line as busy. The push then opens no screen, posts
        // notification 12345 and logs the row with the flag fbmissed.
        prefs("isRegisteredWithUs", true, "onGoingCall", "Y");
        push("reg-me", "callerId", "2002", "callerName", "Grace", "version", "1");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Missed call from Grace", notification(12345).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(java.util.Arrays.asList("Grace 2002 00:00 fbmissed"), callLog());
    }

    @Test
    public void acceptingOpensTheCallAsInitiatorAndAnswersTheCaller() throws Exception {
        // Alice must be registered so the answer from the accepting side reaches her as a push
        // under reg-alice.
        registerUser("3001234567", "Alice", "reg-alice");
        IncomingCallActivity incoming = ringing();
        assertEquals("Call from Alice", text(incoming, R.id.textLabel));
        incoming.findViewById(R.id.btnAccept).performClick();
        assertEquals("Connecting to Alice", text(incoming, R.id.textLabel));
        // Accepting sends the answer in the background, so the test waits for the screen to
        // finish.
        waitFor(incoming::isFinishing);

        Intent call = shadowOf(incoming).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        // The accepting side starts the call as initiator. The caller's side, checked in
        // answerPushClosesTheOutgoingScreenAndOpensTheCallOnce, starts with INITIATOR false.
        assertTrue(call.getBooleanExtra("com.threebytes.wrtc.INITIATOR", false));
        assertEquals("3001234567", call.getStringExtra("com.threebytes.wrtc.REMOTE_CLIENT_ID"));
        assertEquals("3007654321", call.getStringExtra("com.threebytes.wrtc.CLIENT_ID"));
        assertIceServers(call);
        Map<String, String> answer = GoogleCloudMessaging.takePushes("reg-alice").get(0);
        assertEquals("true", answer.get("hasAnswered"));
        assertEquals("3007654321", answer.get("calleeId"));

        // Accepting when the server can't be reached closes the screen and frees the line.
        System.setProperty("freetalk.rootUrl", "http://127.0.0.1:1/_ah/api/");
        // Set to "Y" first so the check below shows that a failed accept puts it back to "N".
        prefs("onGoingCall", "Y");
        IncomingCallActivity unreachable = ringing();
        unreachable.findViewById(R.id.btnAccept).performClick();
        waitFor(unreachable::isFinishing);
        assertNull(shadowOf(unreachable).getNextStartedActivity());
        assertEquals("N", pref("onGoingCall"));
    }

    /** A STUN entry without credentials, then one entry a TURN uri with the call's credentials. */
    private static void assertIceServers(Intent call) throws Exception {
        JSONArray ice = new JSONArray(call.getStringExtra("com.threebytes.wrtc.ICE_SERVERS"));
        assertEquals(3, ice.length());
        assertEquals("stun:127.0.0.1:3478", ice.getJSONObject(0).getString("uri"));
        assertEquals("", ice.getJSONObject(0).getString("username"));
        assertEquals("turn:127.0.0.1:3478?transport=udp", ice.getJSONObject(1).getString("uri"));
        assertEquals("turn:127.0.0.1:3478?transport=tcp", ice.getJSONObject(2).getString("uri"));
        assertFalse(ice.getJSONObject(1).getString("password").isEmpty());
        assertEquals(ice.getJSONObject(1).getString("password"), ice.getJSONObject(2).getString("password"));
    }

    @Test
    public void ignoringLogsAReceivedCall() {
        IncomingCallActivity incoming = ringing();
        incoming.findViewById(R.id.imageBtnIgnore).performClick();
        assertTrue(incoming.isFinishing());
        assertEquals(java.util.Arrays.asList("Alice 3001234567 00:00 received"), callLog());
        assertEquals("N", pref("onGoingCall"));
    }

    @Test
    public void unansweredCallIsMissedAfterTwentySeconds() throws Exception {
        IncomingCallActivity incoming = ringing();
        // The private timeOutTask is run directly through reflection instead of waiting for its
        // timer. Renaming the field breaks this test.
        java.lang.reflect.Field task = IncomingCallActivity.class.getDeclaredField("timeOutTask");
        task.setAccessible(true);
        ((TimerTask) task.get(incoming)).run();
        assertTrue(incoming.isFinishing());
        assertEquals("Missed call from Alice", notification(12345).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(java.util.Arrays.asList("Alice 3001234567 00:00 missed"), callLog());
        assertEquals("N", pref("onGoingCall"));
    }

    @Test
    public void ringerChangeStopsTheRinging() throws Exception {
        IncomingCallActivity incoming = ringing();
        java.lang.reflect.Field player = IncomingCallActivity.class.getDeclaredField("ringtonePlayer");
        player.setAccessible(true);
        android.media.MediaPlayer ringtone = (android.media.MediaPlayer) player.get(incoming);
        assertTrue(ringtone.isPlaying());
        // The change is announced on the Settings.System URI by hand and then the looper is idled,
        // so an observer on that URI runs before the check.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        app.getContentResolver().notifyChange(android.provider.Settings.System.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ringtone.isPlaying());
    }

    /** Calls Eve, who answers through the backend; the answer push comes twice. */
    private OutgoingCallActivity answeredCall() throws Exception {
        // Both users are registered, so the caller, as "Me", can receive the answer push under
        // reg-me.
        registerUser("3007654321", "Eve", "reg-eve");
        registerUser("3001234567", "Me", "reg-me");
        OutgoingCallActivity outgoing = call("3007654321", "Eve");
        waitFor(audio::isSpeakerphoneOn);

        // Eve's answer is sent straight to the backend with CallApi. Its Builder reads the
        // freetalk.rootUrl set in @Before.
        CallRequest answer = new CallRequest().setHasAnswered(true).setCalleeId("3007654321").setCallerId("3001234567");
        new CallApi.Builder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), null).build()
                .respondToCall(answer).execute();
        // The first push taken for reg-me is the answer. It is queued twice so the app receives a
        // duplicate.
        Map<String, String> answered = GoogleCloudMessaging.takePushes("reg-me").get(0);
        GoogleCloudMessaging.push("reg-me", answered);
        GoogleCloudMessaging.push("reg-me", answered);
        deliverPushes("reg-me");
        shadowOf(Looper.getMainLooper()).idle();
        return outgoing;
    }

    @Test
    public void answerPushClosesTheOutgoingScreenAndOpensTheCallOnce() throws Exception {
        // Read before the call so the test can check that the music volume is restored afterwards.
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        OutgoingCallActivity outgoing = answeredCall();
        assertTrue(outgoing.isFinishing());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertFalse(call.getBooleanExtra("com.threebytes.wrtc.INITIATOR", true));
        assertEquals("3007654321", call.getStringExtra("com.threebytes.wrtc.REMOTE_CLIENT_ID"));
        assertIceServers(call);
        // No second started activity, so the duplicate answer push opened the call only once.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void customPushNotifiesWithItsLinkOrTheApp() {
        // With a datalink, the notification opens that URI. The next push has none and opens
        // MainActivity under the same NOTIFICATION_ID, replacing the first.
        push("reg-me", "custommsg", "1", "title", "News", "subtitle", "Free calls all week",
                "datalink", "https://freetalk.example/news");
        Notification news = notification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("News", news.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Free calls all week", news.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Uri.parse("https://freetalk.example/news"), shadowOf(news.contentIntent).getSavedIntent().getData());

        push("reg-me", "custommsg", "1", "title", "Hello", "subtitle", "Welcome");
        Intent open = shadowOf(notification(GcmIntentService.NOTIFICATION_ID).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void installedPushMakesAKnownContactAFriend() {
        // Only Alice is in the phonebook. Bob is stored in the database but not in the phonebook,
        // so after both installed pushes only Alice's stored number carries flag "1".
        phonebook.add(new String[] {"Alice", "+92 300 1234567"});
        CallHistoryDatabase db = new CallHistoryDatabase(app);
        db.insertContact("Alice", "+923001234567", "0", "");
        db.insertContact("Bob", "03017654321", "0", "");
        db.close();
        push("reg-me", "msg", "have installed this app.", "callerId", "3001234567");
        push("reg-me", "msg", "have installed this app.", "callerId", "3017654321");
        Cursor friends = new CallHistoryDatabase(app).getNumbersByFlag("1");
        assertEquals(1, friends.getCount());
        friends.moveToFirst();
        assertEquals("+923001234567", friends.getString(0));
    }

    @Test
    public void endedCallIsLoggedWithItsDuration() throws Exception {
        // The callee's side: the accepted call's screen, opened by IncomingCallActivity. The user
        // has both logins.
        prefs("onGoingCall", "Y");
        // The callee's side has a remote name and Facebook for both loginType and callSource. Its
        // log row is expected with the flag fbreceived, while the caller's phonebook call logs as
        // dial.
        UserSession.remoteName = "Alice";
        UserSession.loginType = UserSession.callSource = "facebook";
        Intent intent = new Intent(app, CallActivity.class)
                .putExtra("com.threebytes.wrtc.INITIATOR", true)
                .putExtra("com.threebytes.wrtc.REMOTE_CLIENT_ID", "3001234567");
        endAfter65Seconds(intent);

        // The caller's side: the screen that the answer push opens, for a phonebook callee.
        answeredCall();
        // The CallActivity intent that the answer push started, as recorded by Robolectric.
        endAfter65Seconds(shadowOf(app).getNextStartedActivity());
        List<String> log = callLog();
        // Sorted, since the two sides' rows need not come back in a fixed order.
        java.util.Collections.sort(log);
        assertEquals(java.util.Arrays.asList("Alice 3001234567 01:05 fbreceived", "Eve 3007654321 01:05 dial"), log);
    }

    private void endAfter65Seconds(Intent intent) {
        Activity call = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
        // 65 s of looper time is logged as 01:05, that is 1 minute and 5 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        call.finish();
        // Idling after finish lets the activity's teardown run. That teardown logs the call and
        // frees the line.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("N", pref("onGoingCall"));
    }
}
