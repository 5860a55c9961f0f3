/*
 * Robolectric tests of the app's start-up path. A fresh install must open the registration screen
 * with the push registration id. A stored userId must register that id with the backend and open
 * the dialer. The version endpoint must report the backend's versionCode. The preferences, backend
 * and waitFor fixtures come from AppTestBase.
 */
package com.dalvevio.freetalk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalvevio.freetalk.appversion.AppVersionApi;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    @Test
    public void newDeviceGetsPushIdAndOpensRegistration() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The peek leaves the recorded intent queued, so getNextStartedActivity below still
        // returns it. Polling also catches a start that happens only after setup returns.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(pref("registration_id"), next.getStringExtra("registration_id"));
    }

    @Test
    public void storedUserIsRegisteredWithTheServerAndTheDialerOpens() throws Exception {
        prefs("userId", "3001234567");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(DialerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The regId the backend stored for this user must equal the locally saved registration id,
        // which shows the registration reached the backend.
        assertEquals(pref("registration_id"), server.user("3001234567").get("regId").getAsString());
        assertEquals("true", pref("isRegisteredWithUs"));
    }

    @Test
    public void versionCheckGivesTheServersCurrentVersion() throws Exception {
        server.versionCode = 7;
        AppVersionApi api = new AppVersionApi.AppVersionApiBuilder(AndroidHttp.newCompatibleTransport(),
                new AndroidJsonFactory(), null).build();
        String answer = api.checkVersion().execute().toString();
        assertEquals(7, new Gson().fromJson(answer, ApiModels.VersionInfo.class).versionCode);
    }
}
