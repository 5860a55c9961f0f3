package com.dalvevio.freetalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalvevio.freetalk.server.BackendServer;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.Callable;

/** Starts the backend replacement for each test and resets the session. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BackendServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = new BackendServer(0).start();
        System.setProperty("freetalk.rootUrl", server.rootUrl());
        app = RuntimeEnvironment.getApplication();
        UserSession.userId = UserSession.userName = UserSession.calleeName = null;
        UserSession.loginType = UserSession.accountType = UserSession.callSource = UserSession.calleeId = "";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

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
        return PreferenceManager.getDefaultSharedPreferences(app).getAll().get(key) + "";
    }

    /** Delivers the pushes waiting for this registration id, as the host would. */
    protected void deliverPushes(String regId) {
        for (Map<String, String> push : GoogleCloudMessaging.takePushes(regId)) {
            Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
            for (Map.Entry<String, String> e : push.entrySet()) {
                intent.putExtra(e.getKey(), e.getValue());
            }
            new GcmBroadcastReceiver().onReceive(app, intent);
            Intent started = shadowOf(app).getNextStartedService();
            GcmIntentService service = org.robolectric.Robolectric.buildService(GcmIntentService.class, started).create().get();
            service.onHandleIntent(started);
        }
    }
}
