/*
 * Drives phone-number registration. It checks stored state in the default SharedPreferences, then
 * verifies the number in one of three ways: by matching it against the device's own line number,
 * by texting a code to that number and later scanning the SMS inbox for it, or through a Facebook
 * login result. It then registers the user with a backend endpoint and returns the user id to the
 * caller. Verification state lives both in the preference keys mobileverified, smssent, mymobile,
 * verifyCode and countryCode and in static fields shared by every instance, while a static
 * two-minute Timer reruns the inbox check. The registration paths end in registerWithServer, whose
 * AsyncTask result leads to finishWithUserId, which sets RESULT_OK and closes the screen.
 */
package com.dalvevio.freetalk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvevio.freetalk.backend.register.RegisterClient;
import com.dalvevio.freetalk.backend.register.model.RegisterRequest;
import com.dalvevio.freetalk.backend.register.model.RegisterResponse;
import com.facebook.Session;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.gson.Gson;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

public class RegistrationActivity extends ItemClickListActivity {

    /**
     * Push registration id taken from the launching intent's registration_id extra; it is sent to
     * the server and must be non-empty for onPostExecute to treat registration as successful.
     */
    private String gcmRegId = null;
    private String userId = null;
    private String userEmail = null;
    /**
     * Static, so the typed number survives across instances of this screen and is also read by
     * checkVerificationSms when the timer task runs on its background thread.
     */
    public static String mobileNumber;
    /**
     * Number the telephony service reports for this SIM, or "0" when that is null, empty or
     * unreadable; onClickRegister's parseLong check treats "0" as no match.
     */
    public static String deviceNumber;
    /**
     * One timer shared by every instance: onCreate schedules only when it is null,
     * sendVerificationSms cancels and replaces it, and onDestroy cancels and clears it.
     */
    public static Timer verificationTimer;
    public static boolean activityStopped = false;
    VerificationTimeoutTask verificationTimeoutTask;
    private ProgressDialog progressDialog;

    /**
     * Y or N strings mirroring the mobileverified and smssent preference keys, read in onCreate
     * and updated by onClickRegister and onNewIntent.
     */
    public static String mobileVerified;
    public static String smsSent;
    EditText mobileInput;
    /**
     * Last ten digits of the matching SMS sender, or the typed number when already verified; the
     * callers then store it as mymobile and userId.
     */
    private String verifiedNumber = null;
    Button registerButton;
    private String countryCode;
    EditText countryCodeInput;
    TextView messageView;                    // message

    /**
     * Four-digit code placed in the verification SMS and kept under preference verifyCode; 0 means
     * no code has been generated yet.
     */
    private int verifyCode;
    private int callTryCount;

    /**
     * Picks the first account of type com.google, or null when the device has none.
     */
    private static Account getGoogleAccount(AccountManager manager) {

        Account[] list = manager.getAccountsByType("com.google");
        return list.length > 0 ? list[0] : null;
    }

    /**
     * Also caches the email under userEmail, which registerWithServer reads back to choose the
     * credential's account; with no Google account nothing is written and null is returned.
     */
    static String getAccountEmail(Context context) {
        AccountManager manager = AccountManager.get(context);
        Account account = RegistrationActivity.getGoogleAccount(manager);
        if (account == null) {
            return null;
        } else {
            final SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(context);
            final SharedPreferences.Editor editor = settings.edit();
            editor.putString("userEmail", account.name);
            editor.commit();
            return account.name;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration);

        final SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(this.getApplicationContext());
        // The default N covers a first launch with nothing stored yet.
        mobileVerified = settings.getString("mobileverified", "N");


        UserSession.userName = settings.getString("userName", null);

        // Fast path: a verified number plus a known user name means registration is already
        // complete, so the screen closes at once and returns the stored mymobile as the userId.
        if (mobileVerified.equals("Y") && UserSession.userName != null)
            finishWithUserId(settings.getString("mymobile", null));
        else {
            userEmail = getAccountEmail(this);
            // Expects the launching intent to carry extras; a missing registration_id leaves
            // gcmRegId null, which later makes onPostExecute report failure.
            gcmRegId = getIntent().getExtras().getString(
                    "registration_id", null);
            mobileNumber = settings.getString("mymobile", "");

            smsSent = settings.getString("smssent", "N");

            countryCode = settings.getString("countryCode", "");

            mobileInput = (EditText) findViewById(R.id.txtMobile);
            messageView = (TextView) findViewById(R.id.txtMsg);
            registerButton = (Button) findViewById(R.id.btnRegister);

            Button fbButton = (Button) findViewById(R.id.btnFacebook);

            findViewById(R.id.imageSplash).getLayoutParams().height = getImageSize();
            findViewById(R.id.imageSplash).getLayoutParams().width = getImageSize();

            TextView txtOr = (TextView) findViewById(R.id.txtOr);

            TextView txtMsgPost = (TextView) findViewById(R.id.txtMsgpost);

            countryCodeInput = (EditText) findViewById(R.id.txtCountryCode);


            if (UserSession.userName != null) {
                fbButton.setVisibility(Button.INVISIBLE);
                txtOr.setVisibility(TextView.INVISIBLE);
                txtMsgPost.setVisibility(TextView.INVISIBLE);
            }
            else {
                    // With no user name, a verified number means only the Facebook login remains,
                    // so the number fields and register button are hidden and the rest of setup,
                    // including the timer, is skipped.
                    if (mobileVerified.equals("Y")) {
                        countryCodeInput.setVisibility(EditText.INVISIBLE);
                        mobileInput.setVisibility(EditText.INVISIBLE);
                        txtOr.setVisibility(TextView.INVISIBLE);
                        messageView.setText("Facebook Login required to sync facebook friends");
                        registerButton.setVisibility(Button.INVISIBLE);
                        return;
                    }
            }

            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
            Typeface font2 = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
            messageView.setTypeface(font);
            mobileInput.setTypeface(font2);
            registerButton.setTypeface(font2);
            fbButton.setTypeface(font2);

            // A verifyCode of 0 means no verification SMS has been sent from this install.
            verifyCode = settings.getInt("verifyCode", 0);
            callTryCount = settings.getInt("countCallTry", 100);

            // Three UI states: fresh (nothing sent or verified), verified (number fields locked),
            // or waiting for the SMS (button and fields disabled).
            if (smsSent.equals("N") && mobileVerified.equals("N")) {
                if (UserSession.userName != null) {
                    messageView.setText("Enter your mobile number and continue to call friends. It's one time process");
                }
            }
            else {
                if (mobileVerified.equals("Y")) {
                    mobileInput.setEnabled(false);
                    countryCodeInput.setEnabled(false);
                    messageView.setText("Welcome, Registration is successful!");
                }
                else {
                    registerButton.setEnabled(false);
                    mobileInput.setEnabled(false);
                    countryCodeInput.setEnabled(false);
                    messageView.setText("Verification in process, If you haven't received SMS, try after 2 minutes.");
                }
            }

            // Only the first instance schedules; because the field is static, a second onCreate
            // while a timer is pending does not add another check.
            if (verificationTimer == null) {
                verificationTimer = new Timer();
                verificationTimeoutTask = new VerificationTimeoutTask();
                verificationTimer.schedule(verificationTimeoutTask, 2 * 60 * 1000);
            }

            // When a code was sent earlier, the inbox is checked right away so a returning user
            // need not wait for the timer; a match marks the number verified and registers.
            if (verifyCode == 0 ) {
            }
            else {
                if (checkVerificationSms()) {
                    SharedPreferences.Editor editor = PreferenceManager
                            .getDefaultSharedPreferences(this.getApplicationContext()).edit();
                    editor.putString("mobileverified", "Y");
                    editor.putString("mymobile", verifiedNumber);
                    editor.putString("userId", verifiedNumber);
                    editor.commit();

                    userId = verifiedNumber;

                    registerUser();
                }
            }

            // onCarrierMismatch runs when the SIM operator name is null or lacks the expected
            // substring and the network operator name is also null or lacks it; a matching SIM
            // name skips the network check entirely.
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String sim = telephonyManager.getSimOperatorName();

            if ( sim == null ) {

                String opr = telephonyManager.getNetworkOperatorName();
                if (opr == null) {
                    onCarrierMismatch();
                } else if (opr.toLowerCase().indexOf("ufone") == -1) {
                    onCarrierMismatch();
                }

            } else if (sim.toLowerCase().indexOf("ufone") == -1) {
                String opr = telephonyManager.getNetworkOperatorName();
                if (opr == null) {
                    onCarrierMismatch();
                } else if (opr.toLowerCase().indexOf("ufone") == -1) {
                    onCarrierMismatch();
                }
            }

            try {
                // getLine1Number may give null or an empty string, and both become "0"; any
                // exception from the telephony call also yields "0", so later parseLong
                // comparisons see a non-positive number.
                deviceNumber = telephonyManager.getLine1Number();

                if (deviceNumber != null) {
                    mobileInput.setText(deviceNumber);
                    if (deviceNumber.equals(""))
                        deviceNumber = "0";

                } else {
                    deviceNumber = "0";
                }

                // A stored number takes precedence over the device number in the input field, and
                // the button then reads Continue.
                if (mobileNumber != "") {
                    mobileInput.setText(mobileNumber);
                    registerButton.setText("Continue");
                }
                else {
                    registerButton.setText("Register");

                    if (smsSent.equals("Y")) {
                        mobileInput.setEnabled(false);
                        countryCodeInput.setEnabled(false);
                    }
                }

            }
            catch(Exception exc) {
                deviceNumber = "0";
            }

            countryCodeInput.setTypeface(font2);
            // Without a stored country code the field is seeded with a plus sign for the user to
            // complete.
            if (countryCode != "")
                countryCodeInput.setText(countryCode);
            else
                countryCodeInput.setText("+");
        }
    }

    /**
     * The splash image side is a third of the screen width, e.g. 1080 px wide gives 360 px,
     * applied to both height and width.
     */
    public int getImageSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels / 3;
    }

    // Called when neither the SIM nor the network operator is Ufone; currently does nothing.
    void onCarrierMismatch() {
    }

    private boolean smsReceiverRegistered = false;
    /**
     * Registered by sendVerificationSms for the ACTION_STRING_FINISH broadcast; the first
     * broadcast unregisters it and clears the flag so onDestroy does not unregister it again, then
     * the screen finishes with the broadcast's userId extra.
     */
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            unregisterReceiver(smsReceiver);
            smsReceiverRegistered = false;
            finishWithUserId(intent.getExtras().getString("userId", null));

        }
    };

    /**
     * Returns RESULT_OK even when userId is null, in which case no data intent is attached; when
     * hosted inside a parent activity the result is set on the parent instead. The userName extra
     * comes from preferences, not from UserSession.
     */
    private void finishWithUserId(String userId) {
        Intent i = null;
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        String userName = settings.getString("userName", null);
        if (userId != null) {
            i = new Intent();
            i.putExtra("userId", userId);
            i.putExtra("userName", userName);
        }
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, i);
        } else {
            getParent().setResult(Activity.RESULT_OK, i);
        }
        finish();
    }

    /**
     * Calls the server to register this device and user, receives the id back
     * and finishes the activity.
     */

    public void registerUser() {

        // Strips every non-word character and keeps the last ten digits, e.g. "+1 (555) 123-4567"
        // becomes "15551234567" and then "5551234567". Callers must set userId first; the
        // normalised number is stored but not copied into userId.
        mobileNumber = mobileNumber.replaceAll("\\W", "");
        if (mobileNumber.length() > 10) {
            mobileNumber = mobileNumber.substring(mobileNumber.length() - 10);
        }

        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(this.getApplicationContext()).edit();
        editor.putString("mymobile", mobileNumber);
        editor.putString("userId", mobileNumber);
        editor.putString("userEmail", userEmail);
        editor.commit();

        // The indeterminate dialog stays up until onPostExecute cancels it on either outcome.
        progressDialog = ProgressDialog.show(RegistrationActivity.this,
                "Registering", "Please wait...", true);

        ApiModels.RegistrationInfo inputInfo = new ApiModels.RegistrationInfo();
        inputInfo.id = userId;
        inputInfo.regId = gcmRegId;
        inputInfo.email = userEmail;

        Gson gson = new Gson();
        registerWithServer(gson.toJson(inputInfo, ApiModels.RegistrationInfo.class));

    }

    /**
     * Calls the server to register this device and user, receives the id back
     * and finishes the activity.
     */
    private void registerWithServer(final String info) {
        // The network call runs off the UI thread in doInBackground; onPostExecute then runs on
        // the UI thread to write preferences, dismiss the dialog and finish.
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {

                // The credential's account is the email cached in preferences by getAccountEmail
                // or registerUser; if none was stored the account name is set to null.
                final GoogleAccountCredential credential = GoogleAccountCredential
                        .usingAudience(getApplicationContext(), "server:client_id:YOUR_WEB_CLIENT_ID.apps.googleusercontent.com");

                SharedPreferences settings = PreferenceManager
                        .getDefaultSharedPreferences(RegistrationActivity.this
                                .getApplicationContext());
                final String accountEmail = settings.getString("userEmail", null);
                credential.setSelectedAccountName(accountEmail);

                RegisterClient registerClient = new RegisterClient.Builder(
                        AndroidHttp
                                .newCompatibleTransport(), new AndroidJsonFactory(),
                        credential)
                        .setGoogleClientRequestInitializer(
                                new GoogleClientRequestInitializer() {
                                    @Override
                                    public void initialize(
                                            AbstractGoogleClientRequest<?> request) {
                                        // Every request built by this client is sent without gzip
                                        // compression.
                                        request.setDisableGZipContent(true);
                                    }
                                }).build();

                RegisterRequest request = new RegisterRequest();
                request.setId(userId);
                request.setEmail(userEmail);
                request.setName(UserSession.userName);
                request.setRegId(gcmRegId);

                RegisterResponse response;
                // An IOException becomes a null response, which onPostExecute handles like any
                // other failure.
                try {
                    response = registerClient.register(request).execute();
                } catch (IOException e) {
                    response = null;
                }

                return response == null ? null : response.toString();
            }

            @Override
            protected void onPostExecute(String registerResponse) {

                // Success needs a non-empty response plus non-empty gcmRegId and userId; otherwise
                // a toast is shown and the screen finishes without setting a result.
                if (registerResponse == null || registerResponse.equals("") ||
                        gcmRegId == null || gcmRegId.equals("") ||
                        userId == null || userId.equals("")) {
                    Toast.makeText(RegistrationActivity.this, "something went wrong, try later...", Toast.LENGTH_SHORT).show();
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    finish();
                }
                else {

                    SharedPreferences settings = PreferenceManager
                            .getDefaultSharedPreferences(RegistrationActivity.this.getApplicationContext());
                    SharedPreferences.Editor editor = settings.edit();
                    // isRegisteredWithUs and userIdFB record the completed registration, alongside
                    // the session's user name and the account email.
                    editor.putBoolean("isRegisteredWithUs", true);
                    editor.putString("userIdFB", userId);

                    editor.putString("userName", UserSession.userName);
                    editor.putString("userEmail", userEmail);

                    editor.commit();

                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }

                    finishWithUserId(userId);

                }

            }
        };

        task.execute(new String[] { null, info, null });
    }


    /**
     * Returns true in three cases: the number is already marked verified, one of the newest 21
     * inbox messages comes from a sender containing the typed number and carries exactly the
     * expected text with verifyCode, or the SIM's line number is contained in the typed number.
     * Only the first two cases set verifiedNumber. An exception reaching the outer catch yields
     * false.
     */
    private boolean checkVerificationSms() {
        boolean resultVal = false;
        Context context = RegistrationActivity.this.getApplicationContext();

        try {

            final SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(context);
            String isVerified = settings.getString("mobileverified", "N");

            if (isVerified.equals("N")) {

                verifyCode = settings.getInt("verifyCode", 0);

                // With no typed number there is nothing to match, so the result stays false.
                if (mobileNumber.equals("")) {
                }
                else {

                    boolean isFound = false;

                    Uri uriSms = Uri.parse("content://sms/inbox");
                    // Sorted newest first, so the loop meets the most recent verification message
                    // early.
                    Cursor c = RegistrationActivity.this.getContentResolver().query(uriSms, null, null, null, "date DESC");

                    int count = c.getCount();

                    if (c.moveToFirst()) {

                        // Reads at most 21 rows (i from 0 through 20), or fewer when the inbox is
                        // smaller.
                        for (int i = 0; i < count && i <= 20; i++) {

                            String msgData = "";
                            String msgNumber = c.getString(c.getColumnIndex("address")).trim();
                            msgData = c.getString(c.getColumnIndexOrThrow("body"));

                            // Leading zeros are dropped so a locally typed 05551234567 matches a
                            // sender +15551234567. A number made only of zeros empties the string
                            // and charAt throws, which the outer catch turns into false.
                            String myMobileLocal = mobileNumber;
                            while (myMobileLocal.charAt(0) == '0')
                                myMobileLocal = myMobileLocal.substring(1);

                            // The body must equal the text sendVerificationSms sent, including the
                            // current verifyCode, so a message carrying an older code does not
                            // match.
                            if (msgNumber.contains(myMobileLocal) && msgData.equals("FreeTalk : Registration will be Completed automatically " + verifyCode)) {
                                verifiedNumber = msgNumber;

                                // Normalised like registerUser: "+1 555-123-4567" loses the plus
                                // sign and the non-word characters to give 15551234567, and then
                                // keeps 5551234567.
                                verifiedNumber = verifiedNumber.replace("+" ,"");
                                verifiedNumber = verifiedNumber.replaceAll("\\W", "");
                                if (verifiedNumber.length() > 10)
                                    verifiedNumber = verifiedNumber.substring(verifiedNumber.length() - 10);

                                isFound = true;
                                break;
                            }

                            c.moveToNext();
                        }

                        // If closing the cursor throws, the scan result is returned at once and
                        // the line-number fallback is skipped.
                        try {
                            c.close();
                        }
                        catch (Exception exc) {
                            return isFound;
                        }
                    }
                    else
                        c.close();

                    try {
                        if (!isFound) {

                            TelephonyManager mTelephonyMgr;
                            mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                            deviceNumber = mTelephonyMgr.getLine1Number();
                            if(deviceNumber != null) {
                                if(deviceNumber.equals("") || Long.parseLong(deviceNumber) == 0)
                                    return resultVal;
                                else {
                                    if (deviceNumber.length() > 10 && Long.parseLong(deviceNumber) > 0)
                                        deviceNumber = deviceNumber.substring(deviceNumber.length() - 10);

                                    if (mobileNumber.contains(deviceNumber))
                                        return true;
                                }
                            }
                        }
                    }
                    catch (Exception exc) {
                    }

                    resultVal = isFound;
                }
            }
            else if (isVerified.equals("Y")) {
                // Already verified: the typed number is taken as the verified one.
                verifiedNumber = mobileNumber;
                resultVal = true;
            }
        }
        catch (Exception exc) {
        }

        return resultVal;
    }

    /**
     * Registers the finish receiver and creates a code only if none exists: 1111 plus
     * nextInt(8888), i.e. 0 to 8887, gives 1111 to 9998, always four digits. It then texts the
     * code to the typed number, persists the pending state and restarts the two-minute timer. It
     * always returns false.
     */
    private boolean sendVerificationSms() {

        if (smsReceiver != null) {
            IntentFilter filter = new IntentFilter("ACTION_STRING_FINISH");
            registerReceiver(smsReceiver, filter);
            smsReceiverRegistered = true;
        }

        if (verifyCode == 0) {
            final SecureRandom random = new SecureRandom();
            verifyCode = 1111 + random.nextInt(8888);
        }

        SmsManager smsMgr = SmsManager.getDefault();
        // No sent or delivery intents are passed, so a failed send only shows up when the timer
        // finds no matching inbox message.
        smsMgr.sendTextMessage(mobileNumber, null, "FreeTalk : Registration will be Completed automatically " + verifyCode, null, null);

        // Persisting verifyCode and smssent lets a relaunched screen resume waiting and check the
        // inbox from onCreate with the same code.
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(this.getApplicationContext()).edit();
        editor.putString("smssent", "Y");
        editor.putString("mymobile", mobileNumber);
        editor.putInt("verifyCode", verifyCode);
        editor.putString("countryCode", countryCode);
        editor.commit();

        messageView.setText("Verification in process, You will receive SMS if not, try after 2 minutes.");

        registerButton.setClickable(false);

        // Cancelling the previous timer before replacing the static field leaves a single pending
        // check.
        if (verificationTimer != null) {
            verificationTimer.cancel();
        }

        verificationTimer = new Timer();
        verificationTimeoutTask = new VerificationTimeoutTask();
        verificationTimer.schedule(verificationTimeoutTask, 2 * 60 * 1000);

        return false;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityStopped = true;
        // Unregister only while still registered, because the receiver removes itself once its
        // broadcast arrives, and unregistering twice throws.
        if (smsReceiverRegistered)
            unregisterReceiver(smsReceiver);
        // A new screen schedules its own timer in onCreate.
        if (verificationTimer != null) {
            verificationTimer.cancel();
            verificationTimer = null;
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        activityStopped = true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 2 is the Facebook login started by startFacebookLogin. For request code 3,
        // a result of 104 registers with the userId already stored in preferences, and any other
        // result finishes with no user id.
        switch (requestCode) {

            case 2:
                // A missing result or userId only shows a toast; the screen stays open for another
                // try.
                if (data == null || data.getExtras() == null || data.getExtras().getString("userId") == null)
                    Toast.makeText(this, "Facebook Login failed, try later...", Toast.LENGTH_SHORT).show();
                else {

                    userId = data.getExtras().getString("userId");
                    UserSession.userId = userId;
                    String userName = data.getExtras().getString("userName");
                    UserSession.userName = userName;

                    if (userId == null) {
                        Toast.makeText(this, "something went wrong, try later...", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    else {
                        // The active Facebook session is closed once its user id and name have
                        // been copied into UserSession.
                        Session.getActiveSession().close();

                        ApiModels.RegistrationInfo inputInfo = new ApiModels.RegistrationInfo();
                        inputInfo.id = userId;
                        inputInfo.email = userEmail;
                        inputInfo.name = userName;
                        inputInfo.regId = gcmRegId;

                        Gson gson = new Gson();
                        progressDialog = ProgressDialog.show(RegistrationActivity.this,
                                "Registering", "Please wait...", true);
                        registerWithServer(gson.toJson(inputInfo, ApiModels.RegistrationInfo.class));

                    }
                }
                break;

            case 3:

                final String message = data.getStringExtra("message");
                final int result = data.getIntExtra("result", 0);
                if (result == 104) {
                    final SharedPreferences settings = PreferenceManager
                            .getDefaultSharedPreferences(this
                                    .getApplicationContext());
                    userId = settings.getString("userId", null);
                    registerUser();
                }
                else {
                    finishWithUserId(null);
                }
                break;
        }
    }


    /**
     * A relaunch whose mobileverified extra is Y registers straight away; the extra must be
     * present, since equals is called on it directly.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        mobileVerified = intent.getStringExtra("mobileverified");
        if (mobileVerified.equals("Y")) {
            registerUser();
        }

    }


    /**
     * Requires a typed number of at least 7 characters. An already verified number registers
     * directly. An unverified number with an SMS already sent only updates the message. Otherwise
     * the number is verified directly or a verification SMS is sent.
     */
    public void onClickRegister(View view) {

        countryCode = countryCodeInput.getText().toString();
        if (countryCode == null || countryCode.equals(""))
            Toast.makeText(this, "please enter country code", Toast.LENGTH_LONG).show();

        mobileNumber = mobileInput.getText().toString();
        if (mobileNumber == null || mobileNumber.equals("") || mobileNumber.length() < 7)
            Toast.makeText(this, "please enter your valid mobile number", Toast.LENGTH_LONG).show();
        else {

            if (mobileVerified.equals("N")) {

                registerButton.setClickable(false);
                registerButton.setEnabled(false);

                registerButton.setText("Please wait...");

                if (smsSent.equals("N")) {

                    mobileInput.setEnabled(false);
                    countryCodeInput.setEnabled(false);

                    // Skips the SMS when a Facebook user name is known, or when the device and
                    // typed numbers contain one another and both parse as positive. For example,
                    // device 15551234567 and typed 5551234567 match, while device "0" never passes
                    // because it parses to 0.
                    if (UserSession.userName != null ||
                            ((deviceNumber.contains(mobileNumber) || mobileNumber.contains(deviceNumber)) && Long.parseLong(deviceNumber) > 0 && Long.parseLong(mobileNumber) > 0)) {

                        SharedPreferences.Editor editor = PreferenceManager
                                .getDefaultSharedPreferences(this.getApplicationContext()).edit();
                        // Setting smssent to Y together with mobileverified keeps a relaunched
                        // onCreate in its verified branch.
                        editor.putString("mobileverified", "Y");
                        editor.putString("smssent", "Y");
                        editor.putString("userId", mobileNumber);
                        editor.putString("passNameCallingWithNumber", "Y");
                        editor.commit();

                        mobileVerified = "Y";
                        smsSent = "Y";

                        if (mobileNumber.length() > 10)
                            mobileNumber = mobileNumber.substring(mobileNumber.length() - 10);
                        userId = mobileNumber;

                        registerUser();
                    }
                    else
                        sendVerificationSms();
                }
                else {
                    messageView.setText("Verification in process, please wait...");
                }
            }
            else {
                registerUser();
            }
        }

    }

    public void onClickFacebook(View view) {
        startFacebookLogin();
    }

    /**
     * Starts the login screen with request code 2, whose result is handled in onActivityResult.
     */
    private void startFacebookLogin() {
        Intent intent = new Intent(this,
                FbLoginActivity.class);
        startActivityForResult(intent, 2);
    }

    /**
     * Runs once on the timer's background thread, two minutes after it is scheduled. If the number
     * is still unverified it checks the inbox; on a match it stores the verified number and
     * registers at once, with no progress dialog. In every case smssent is reset to N for the next
     * launch and the timer is cancelled.
     */
    class VerificationTimeoutTask extends TimerTask {
        @Override
        public void run() {

            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(RegistrationActivity.this.getApplicationContext());
            String isVerified = settings.getString("mobileverified", "N");

            if (isVerified.equals("N")) {

                boolean isValid = checkVerificationSms();

                if (isValid) {

                    SharedPreferences.Editor editor = PreferenceManager
                            .getDefaultSharedPreferences(RegistrationActivity.this.getApplicationContext()).edit();
                    editor.putString("mobileverified", "Y");
                    editor.putString("mymobile", verifiedNumber);
                    editor.putString("userId", verifiedNumber);
                    editor.commit();

                    userId = verifiedNumber;

                    ApiModels.RegistrationInfo inputInfo = new ApiModels.RegistrationInfo();
                    inputInfo.id = userId;
                    inputInfo.regId = gcmRegId;
                    inputInfo.email = userEmail;

                    Gson gson = new Gson();
                    registerWithServer(gson.toJson(inputInfo, ApiModels.RegistrationInfo.class));

                }
                else {

                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("smssent", "N");
                    editor.commit();

                }
            }

            SharedPreferences.Editor editor = settings.edit();
            editor.putString("smssent", "N");
            editor.commit();

            if (verificationTimer != null)
                verificationTimer.cancel();

        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }


    /**
     * The legal item opens the URL held in string resource legalslinks with an ACTION_VIEW intent;
     * other items go to the default handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.legal) {

            String url = this.getApplicationContext().getString(R.string.legalslinks);

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
