/*
 * Robolectric tests cover phone-number registration end to end: a number matching the phone's own
 * line registers at once, while any other number gets a verification SMS. That SMS is then
 * confirmed either by an incoming broadcast handled through an intent service or by a timer that
 * scans the inbox. Facebook login and the legal menu are also covered. Every test starts from
 * open(), which stores a registration id, and the successful paths end in assertRegistered, which
 * checks the result intent, the server's user record and the stored flag. pdu() builds a raw
 * incoming message so the broadcast path can be exercised.
 */
package com.dalvevio.freetalk;

import static java.nio.charset.StandardCharsets.UTF_16BE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

public class RegistrationTest extends AppTestBase {

    /**
     * The verification code held in preferences is appended to this prefix, both in the sent SMS
     * and in the simulated incoming one.
     */
    private static final String SMS_TEXT = "FreeTalk : Registration will be Completed automatically ";

    /**
     * The registration id is stored in preferences and also passed as an extra, and
     * assertRegistered later expects it on the server's record.
     */
    private RegistrationActivity open() {
        prefs("registration_id", "reg-me");
        Intent intent = new Intent(app, RegistrationActivity.class).putExtra("registration_id", "reg-me");
        return Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
    }

    private static void register(RegistrationActivity activity, String number) {
        ((EditText) activity.findViewById(R.id.txtMobile)).setText(number);
        activity.findViewById(R.id.btnRegister).performClick();
    }

    /**
     * Registration completes asynchronously, so the check waits for the activity to finish before
     * reading its result.
     */
    private void assertRegistered(RegistrationActivity activity, String userId) throws Exception {
        waitFor(activity::isFinishing);
        assertEquals(userId, shadowOf(activity).getResultIntent().getStringExtra("userId"));
        assertEquals("reg-me", server.user(userId).get("regId").getAsString());
        assertEquals("true", pref("isRegisteredWithUs"));
    }

    @Test
    public void numberOfThisPhoneRegistersAtOnce() throws Exception {
        // The phone's line number equals the entered number, so registration happens without an
        // SMS. The stored user id drops the leading 0.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("03001234567");
        RegistrationActivity activity = open();
        register(activity, "03001234567");
        assertRegistered(activity, "3001234567");
        assertEquals("Y", pref("mobileverified"));
        // No verification code is generated on this path, so the preference reads back as the
        // string "null".
        assertEquals("null", pref("verifyCode"));
    }

    @Test
    public void otherNumberGetsVerificationSms() {
        RegistrationActivity activity = open();
        register(activity, "03007654321");
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("03007654321", sent.getDestinationAddress());
        assertEquals(SMS_TEXT + pref("verifyCode"), sent.getText());
        assertEquals("Y", pref("smssent"));
        // Sending the SMS does not register anyone on the server yet.
        assertNull(server.user("3007654321"));
    }

    @Test
    public void emptyOrShortNumberIsRefused() {
        // Both an empty number and a five-digit one are refused before any code is generated.
        for (String number : new String[] {"", "12345"}) {
            RegistrationActivity activity = open();
            register(activity, number);
            assertEquals("please enter your valid mobile number", ShadowToast.getTextOfLatestToast());
            assertEquals("null", pref("verifyCode"));
        }
    }

    @Test
    public void verificationSmsRegistersAndClosesRegistration() throws Exception {
        RegistrationActivity activity = open();
        register(activity, "03007654321");
        // The sender is the entered number in +92 form, carrying the exact text that was sent.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu("+923007654321", SMS_TEXT + pref("verifyCode"))});
        app.sendBroadcast(sms);
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        // The service is built from the intent the receiver started, and onHandleIntent is called
        // directly so each server outcome can be tested in turn.
        VerifyMSGIntentService service = Robolectric.buildService(VerifyMSGIntentService.class, started).create().get();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // An unreachable server makes the service post notification 111 reporting failure.
        System.setProperty("freetalk.rootUrl", "http://127.0.0.1:1/_ah/api/");
        service.onHandleIntent(started);
        waitFor(() -> shadowOf(nm).getNotification(111) != null);
        assertEquals("Registration unsuccessful", shadowOf(nm).getNotification(111).extras.getString("android.title"));

        // The server has the user by the time the SMS's wake lock is released.
        System.setProperty("freetalk.rootUrl", server.rootUrl());
        service.onHandleIntent(started);
        assertNotNull(server.user("3007654321"));
        assertRegistered(activity, "3007654321");
        assertEquals("3007654321", pref("mymobile"));
        assertEquals("Registration successful",
                shadowOf(nm).getNotification(111).extras.getString("android.title"));
    }

    @Test
    public void verificationTimerFindsTheSmsInTheInbox() throws Exception {
        RegistrationActivity activity = open();
        register(activity, "03007654321");
        inbox.add(new String[] {"+923007654321", SMS_TEXT + pref("verifyCode")});
        // The timeout task is run directly, and it finds the matching message already in the
        // inbox.
        activity.new VerificationTimeoutTask().run();
        assertRegistered(activity, "3007654321");
        assertEquals("3007654321", pref("mymobile"));
        assertEquals("Y", pref("mobileverified"));
    }

    @Test
    public void facebookLoginRegistersTheFacebookUser() throws Exception {
        serveGraph("/me", "{\"id\":\"1001\",\"name\":\"Frank\"}");
        RegistrationActivity activity = open();
        activity.findViewById(R.id.btnFacebook).performClick();
        // The login screen is run as its own activity, and its result is handed back by hand.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        FbLoginActivity fb = Robolectric.buildActivity(FbLoginActivity.class, login).setup().get();
        waitFor(fb::isFinishing);
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, shadowOf(fb).getResultIntent());

        assertRegistered(activity, "1001");
        assertEquals("Frank", server.user("1001").get("name").getAsString());
        assertEquals("1001", pref("userIdFB"));
        assertEquals("Frank", pref("userName"));
    }

    @Test
    public void legalMenuOpensTheLegalLink() {
        RegistrationActivity activity = open();
        // The legal menu item opens a view intent for the link held in string resources, and that
        // link must have a host.
        shadowOf(activity).clickMenuItem(R.id.legal);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(app.getString(R.string.legalslinks)), view.getData());
        assertNotNull(view.getData().getHost());
    }

    /** An SMS-DELIVER PDU from this sender with this body, in UCS-2. */
    private static byte[] pdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the digits of the sender are packed, so a leading plus is dropped.
        String digits = from.replace("+", "");
        out.write(0);
        out.write(0x04);
        // The address length counts digits, not bytes: 12 for "923007654321".
        out.write(digits.length());
        out.write(0x91);
        // Digits are packed two per byte, low nibble first. "92..." gives 0x29, and an odd final
        // digit d gives 0xF0 | d.
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            out.write((high << 4) | (digits.charAt(i) - '0'));
        }
        out.write(0);
        out.write(0x08);
        out.write(new byte[] {0x62, 0x21, 0x21, 0, 0, 0, 0}, 0, 7);
        byte[] text = body.getBytes(UTF_16BE);
        // The length byte is the body's byte count, two bytes per UTF-16BE character.
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }
}
