/*
 * Base class for the Robolectric tests. Before each test it starts a fresh BackendServer on a free
 * port and points every client at it through the freetalk.rootUrl property. It also resets the
 * shared UserSession fields, empties the phonebook and SMS inbox lists and registers providers
 * that serve them, and gives every MediaPlayer source a fixed duration. After each test it stops
 * the servers and clears static timers, which would otherwise outlive the test. The helpers drive
 * lists, preferences, a local Facebook graph and push delivery.
 */
package com.dalvevio.freetalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevio.freetalk.server.BackendServer;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Starts the backend replacement for each test and resets the session. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BackendServer server;
    protected Application app;
    /**
     * Null until serveGraph is called. It is stopped in stopServer and whenever serveGraph
     * replaces it.
     */
    private HttpServer graph;
    /** The phonebook: name and number pairs. */
    static final List<String[]> phonebook = new ArrayList<String[]>();
    /** The SMS inbox: address and body pairs, newest first. */
    static final List<String[]> inbox = new ArrayList<String[]>();

    @Before
    public void startServer() throws Exception {
        // Port 0 asks the system for any free port. rootUrl() reports the port actually chosen.
        server = new BackendServer(0).start();
        // Must be set before any API Builder is constructed, because each Builder reads this
        // property in its constructor. Tests can override it afterwards, for example with an
        // unreachable port.
        System.setProperty("freetalk.rootUrl", server.rootUrl());
        app = RuntimeEnvironment.getApplication();
        // Static fields outlive a test, so they go back to the values UserSession starts with:
        // null here and "" below. Fields not listed keep what earlier tests stored.
        UserSession.userId = UserSession.userName = UserSession.calleeName = UserSession.remoteName = UserSession.remoteId = null;
        UserSession.loginType = UserSession.accountType = UserSession.callSource = UserSession.calleeId = "";
        // The lists are static so that the providers, which Robolectric creates itself, can read
        // what the test put in them.
        phonebook.clear();
        inbox.clear();
        Robolectric.setupContentProvider(Phonebook.class, "com.android.contacts");
        Robolectric.setupContentProvider(SmsInbox.class, "sms");
        // Every source reports a duration of 100000 ms and a preparation delay of 0, so players
        // prepare and play without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
    }

    @After
    public void stopServer() {
        server.stop();
        if (graph != null) {
            graph.stop(0);
        }
        // The timer is static, so it is cancelled and cleared here to keep it from firing during
        // the next test.
        if (RegistrationActivity.verificationTimer != null) {
            RegistrationActivity.verificationTimer.cancel();
            RegistrationActivity.verificationTimer = null;
        }
        IncomingCallActivity.cancelTimeout();
    }

    /** Registers another device's user with the backend replacement. */
    protected void registerUser(String id, String name, String regId) {
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        user.addProperty("name", name);
        user.addProperty("regId", regId);
        // Stores the user on the backend with its regId, so calls to this id are answered as an
        // installed user.
        server.register(user);
        // The result is dropped, so any pushes already returned for this regId are discarded
        // before the test starts watching it.
        GoogleCloudMessaging.takePushes(regId);
    }

    /** Serves a Facebook graph on 127.0.0.1: each path answers its JSON. */
    protected void serveGraph(String... pathsAndJson) throws Exception {
        if (graph != null) {
            graph.stop(0);
        }
        // Binds to the loopback address. Port 0 picks a free port, and a backlog of 0 uses the
        // system default.
        graph = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The arguments are path and JSON pairs. An odd count throws
        // ArrayIndexOutOfBoundsException when the last path has no body.
        for (int i = 0; i < pathsAndJson.length; i += 2) {
            // The body is encoded once, and Content-Length is the byte length, which differs from
            // the character length for non-ASCII JSON.
            final byte[] body = pathsAndJson[i + 1].getBytes(StandardCharsets.UTF_8);
            // HttpServer matches contexts by path prefix, so a registered path also answers longer
            // paths that begin with it.
            graph.createContext(pathsAndJson[i], exchange -> {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        graph.start();
        System.setProperty("facebook.graphUrl", "http://127.0.0.1:" + graph.getAddress().getPort());
    }

    /** The label text of each row the list shows. */
    protected static List<String> rows(ListView list, int labelId) {
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the convertView makes the adapter build a fresh row, so each label
            // is read from the data for row i.
            View row = list.getAdapter().getView(i, null, list);
            labels.add(((TextView) row.findViewById(labelId)).getText().toString());
        }
        return labels;
    }

    /** Taps row i of the list as the user would. */
    protected static void tapRow(ListView list, int i) {
        View row = list.getAdapter().getView(i, null, list);
        // The row position is also passed as its id, so listeners that use the id see the same
        // number as the position.
        list.performItemClick(row, i, i);
    }

    /** The phone's contacts provider, answering the queries the app makes. */
    public static class Phonebook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String path = uri.getPath();
            // A lookup compares only the last 10 digits. "+92 300 1234567" becomes "923001234567",
            // then "3001234567", and so matches a lookup for 3001234567.
            if (path.startsWith("/phone_lookup/")) {
                MatrixCursor c = new MatrixCursor(new String[] {"display_name"});
                String wanted = last10(uri.getLastPathSegment());
                for (String[] contact : phonebook) {
                    if (last10(contact[1]).equals(wanted)) {
                        c.addRow(new Object[] {contact[0]});
                    }
                }
                return c;
            }
            // The digits in the selection are read as a phonebook index, matching the _id the
            // listing below gives each row. "contact_id = 2" returns the number of phonebook entry
            // 2. A selection with any other digits picks the wrong row or throws.
            if (path.startsWith("/data/phones")) {
                MatrixCursor c = new MatrixCursor(new String[] {"data1"});
                c.addRow(new Object[] {phonebook.get(Integer.parseInt(selection.replaceAll("\\D", "")))[1]});
                return c;
            }
            // Any other path lists every contact, with its list index as _id.
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "display_name"});
            for (int i = 0; i < phonebook.size(); i++) {
                c.addRow(new Object[] {i, phonebook.get(i)[0]});
            }
            return c;
        }

        private static String last10(String number) {
            String digits = number.replaceAll("\\D", "");
            // Numbers of 10 digits or fewer come back as their digits unchanged, so "2002" stays
            // "2002".
            return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The phone's SMS inbox provider. */
    public static class SmsInbox extends Phonebook {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {"address", "body"});
            for (String[] sms : inbox) {
                c.addRow(sms);
            }
            return c;
        }
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of idling followed by a 20 ms sleep, roughly 10 s of sleep in all. The
        // condition is tested after idling, so even a condition that already holds runs the looper
        // once.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * The arguments are key and value pairs. Boolean and Integer values are stored with their own
     * types, and anything else is cast to String, so other types throw ClassCastException.
     * commit() writes synchronously, so the next read sees the values.
     */
    protected void prefs(Object... keysAndValues) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            if (v instanceof Boolean) editor.putBoolean((String) keysAndValues[i], (Boolean) v);
            else if (v instanceof Integer) editor.putInt((String) keysAndValues[i], (Integer) v);
            else editor.putString((String) keysAndValues[i], (String) v);
        }
        editor.commit();
    }

    protected String pref(String key) {
        // A missing key gives the string "null", and a stored boolean true gives "true", so tests
        // compare text such as "N" or "Y".
        return PreferenceManager.getDefaultSharedPreferences(app).getAll().get(key) + "";
    }

    /** Delivers the pushes waiting for this registration id, as the host would. */
    protected void deliverPushes(String regId) {
        // Each push is delivered as its own RECEIVE broadcast, in order, with every data entry as
        // a string extra.
        for (Map<String, String> push : GoogleCloudMessaging.takePushes(regId)) {
            Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
            for (Map.Entry<String, String> e : push.entrySet()) {
                intent.putExtra(e.getKey(), e.getValue());
            }
            app.sendBroadcast(intent);
            // Idling runs GcmBroadcastReceiver, whose startWakefulService Robolectric records
            // without running the service.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            // The recorded service intent is handled by building GcmIntentService and calling
            // onHandleIntent directly, so the push is fully processed before the next one.
            GcmIntentService service = org.robolectric.Robolectric.buildService(GcmIntentService.class, started).create().get();
            service.onHandleIntent(started);
        }
    }
}
