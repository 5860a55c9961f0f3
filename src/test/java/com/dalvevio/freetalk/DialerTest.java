/*
 * Robolectric tests drive the dialer's tabs (call history, phonebook contacts, Facebook friends
 * and invite) through real clicks, then check list rows, dialogs, toasts and the activity's result
 * intent. Login state, the phonebook and server data are set through inherited helpers before an
 * activity is built, because the activity reads them while it starts. Lists fill asynchronously,
 * so tests wait for an expected adapter count before reading rows. A chosen callee leaves the
 * dialer as a result intent plus UserSession fields, which MainActivity turns into an outgoing
 * call.
 */
package com.dalvevio.freetalk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DialerTest extends AppTestBase {

    /**
     * Builds a fresh activity and runs it through setup, so its fragments and views exist. Any
     * preferences or phonebook entries must be seeded before this call to take effect.
     */
    private DialerActivity open() {
        return Robolectric.buildActivity(DialerActivity.class).setup().get();
    }

    /**
     * The strip is the first child of the tabs view, with one child per tab in pager order, so
     * child i belongs to page i.
     */
    private static ViewGroup tabStrip(DialerActivity dialer) {
        return (ViewGroup) ((ViewGroup) dialer.findViewById(R.id.tabs)).getChildAt(0);
    }

    /**
     * Each list tab exposes its rows under the platform list id. The fragment must already have a
     * view, which means the activity has been set up.
     */
    private static ListView list(Fragment tab) {
        return (ListView) tab.getView().findViewById(android.R.id.list);
    }

    /**
     * Returns the view of the first matching fragment. If there is none it throws AssertionError
     * naming the type, so the test fails with a clear message instead of a NullPointerException.
     */
    private static View tabView(DialerActivity dialer, Class<? extends Fragment> type) {
        for (Fragment f : dialer.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Alice is registered on the server under her ten-digit number, while the phonebook holds her
     * number in +92 form. Bob is not registered, so he appears only under All Contacts. The own id
     * 3009999999 differs from Alice's, so tapping her is not refused as a self-call.
     */
    private void phonebookWithAliceOnFreeTalk() {
        registerUser("3001234567", "Alice", "reg-alice");
        phonebook.add(new String[] {"Alice", "+92 300 1234567"});
        phonebook.add(new String[] {"Bob", "0301 7654321"});
        prefs("mobileverified", "Y", "userId", "3009999999");
    }

    @Test
    public void tabsFollowLoginStateAndMoveTheirIndicator() throws Exception {
        // With no login preferences, only two tabs are built.
        assertEquals(asList("History", "Invite"), titles(open()));

        // A verified mobile together with a Facebook user name yields all four tabs.
        prefs("mobileverified", "Y", "userName", "Frank");
        ActivityController<DialerActivity> controller = Robolectric.buildActivity(DialerActivity.class).setup();
        DialerActivity dialer = controller.get();
        assertEquals(asList("History", "Contacts", "Facebook", "Invite"), titles(dialer));

        // Clicking the strip child at index 3 moves the pager to page 3 and marks only that child
        // selected.
        tabStrip(dialer).getChildAt(3).performClick();
        assertEquals(3, dialer.viewPager.getCurrentItem());
        assertTrue(tabStrip(dialer).getChildAt(3).isSelected());
        assertFalse(tabStrip(dialer).getChildAt(0).isSelected());

        // The reverse direction: a pager change selects the matching strip child and moves the
        // indicator. The indicator position is read by reflection because it is a private field.
        dialer.viewPager.setCurrentItem(1, false);
        assertTrue(tabStrip(dialer).getChildAt(1).isSelected());
        Field indicator = TabIndicatorView.class.getDeclaredField("selectedPosition");
        indicator.setAccessible(true);
        assertEquals(1, indicator.getInt(tabStrip(dialer)));

        // The tabs' phonebook observers go with their views.
        controller.destroy();
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI).isEmpty());
    }

    /**
     * Collects the text of each strip child in order, giving the visible tab titles.
     */
    private static List<String> titles(DialerActivity dialer) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < tabStrip(dialer).getChildCount(); i++) {
            titles.add(((TextView) tabStrip(dialer).getChildAt(i)).getText().toString());
        }
        return titles;
    }

    @Test
    public void phoneContactsShowFriendsOnFreeTalkAndFollowPhonebookChanges() throws Exception {
        phonebookWithAliceOnFreeTalk();
        DialerActivity dialer = open();
        ListView contacts = list(DialerActivity.contactsFragment);
        // Four rows are two section headers plus Alice and Bob.
        waitFor(() -> contacts.getAdapter().getCount() == 4);
        assertEquals(asList("Friends on FreeTalk", "Alice", "All Contacts", "Bob"), rows(contacts, R.id.label));
        // Loading the contacts sends Alice's device a push whose callerId is this user's id.
        assertEquals("3009999999", GoogleCloudMessaging.takePushes("reg-alice").get(0).get("callerId"));

        phonebook.add(new String[] {"Carol", "0302 5550000"});
        // The change notification alone is not checked here. The list is expected to refresh only
        // after the Invite tab's sync button is pressed.
        app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        dialer.viewPager.setCurrentItem(2);
        tabView(dialer, InviteFragment.class).findViewById(R.id.btnSync).performClick();
        // After a sync the pager returns to page 1, the Contacts tab in the four-tab layout.
        assertEquals(1, dialer.viewPager.getCurrentItem());
        waitFor(() -> contacts.getAdapter().getCount() == 5);
        assertEquals(asList("Friends on FreeTalk", "Alice", "All Contacts", "Bob", "Carol"), rows(contacts, R.id.label));
    }

    @Test
    public void noFriendsOnFreeTalkShowsNone() throws Exception {
        phonebook.add(new String[] {"Bob", "0301 7654321"});
        prefs("mobileverified", "Y", "userId", "3009999999");
        DialerActivity dialer = open();
        ListView contacts = list(DialerActivity.contactsFragment);
        // With no registered friends, the Friends section still takes a row, holding the "(none)"
        // placeholder, so the count stays four.
        waitFor(() -> contacts.getAdapter().getCount() == 4);
        assertEquals(asList("Friends on FreeTalk", "(none)", "All Contacts", "Bob"), rows(contacts, R.id.label));

        // A sync that can't reach the server lists the contacts as they are.
        System.setProperty("freetalk.rootUrl", "http://127.0.0.1:1/_ah/api/");
        dialer.viewPager.setCurrentItem(2);
        tabView(dialer, InviteFragment.class).findViewById(R.id.btnSync).performClick();
        waitFor(() -> contacts.getAdapter().getCount() == 4);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void searchHighlightsTextAndMatchesKeypadDigitsToNames() throws Exception {
        phonebookWithAliceOnFreeTalk();
        DialerActivity dialer = open();
        ListView contacts = list(DialerActivity.contactsFragment);
        waitFor(() -> contacts.getAdapter().getCount() == 4);
        EditText search = (EditText) DialerActivity.contactsFragment.getView().findViewById(R.id.search_edt);

        search.setText("ob");
        // Text search matches inside names: "ob" matches only Bob.
        assertEquals(asList("Bob"), rows(contacts, R.id.label));
        Spanned label = (Spanned) ((TextView) contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.label)).getText();
        Object[] spans = label.getSpans(0, label.length(), Object.class);
        // The highlight span runs from 1 to 3, covering "ob" within "Bob".
        assertEquals(1, label.getSpanStart(spans[0]));
        assertEquals(3, label.getSpanEnd(spans[0]));
        search.setText("me");
        assertEquals(asList(), rows(contacts, R.id.label));

        search.setText("");
        // The keyboard button switches search to keypad mode, where digits match names by
        // phone-keypad letters. Here 2-5-4 covers A-L-I, the start of "Alice".
        DialerActivity.contactsFragment.getView().findViewById(R.id.keyboardButton).performClick();
        search.setText("254");
        assertEquals(asList("Alice"), rows(contacts, R.id.label));
        search.setText("al");
        // In keypad mode letters are rejected, so typing "al" leaves the field empty.
        assertEquals("", search.getText().toString());
        search.setText("+9230");
        // Plus and digits are accepted. "+9230" matches Alice's "+92 300 ..." number but not Bob's
        // "0301 ...".
        assertEquals("+9230", search.getText().toString());
        assertEquals(asList("Alice"), rows(contacts, R.id.label));

        search.setText("");
        phonebook.add(new String[] {"Carol", "312 555 2277"});
        app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        dialer.viewPager.setCurrentItem(2);
        tabView(dialer, InviteFragment.class).findViewById(R.id.btnSync).performClick();
        // The filter is typed again after the reload, because a reload replaces the adapter's
        // rows.
        search.setText("2276");
        waitFor(() -> contacts.getAdapter().getCount() == 5);
        search.setText("2276");
        // "2276" maps to C-A-R-O on the keypad. Carol's own number holds "2277", not "2276", so
        // the match comes from her name.
        assertEquals(asList("Carol"), rows(contacts, R.id.label));
        search.setText("0");
        // "0" appears in Alice's and Bob's numbers and nowhere in Carol's name or number, so only
        // those two match.
        assertEquals(asList("Alice", "Bob"), rows(contacts, R.id.label));
    }

    @Test
    public void tappedContactIsCalledFromMainActivity() throws Exception {
        phonebookWithAliceOnFreeTalk();
        // These preferences mark the device as registered, so MainActivity opens the dialer for a
        // result as soon as it starts.
        prefs("registration_id", "reg-me", "appVersion", 1, "isRegisteredWithUs", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent dialerIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DialerActivity.class.getName(), dialerIntent.getComponent().getClassName());

        DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class, dialerIntent).setup().get();
        ListView contacts = list(DialerActivity.contactsFragment);
        waitFor(() -> contacts.getAdapter().getCount() == 4);
        // Row 1 is Alice, because row 0 is the "Friends on FreeTalk" header.
        tapRow(contacts, 1);
        assertTrue(dialer.isFinishing());
        Intent result = shadowOf(dialer).getResultIntent();
        assertEquals("3001234567", result.getStringExtra("calleeId"));
        assertEquals("phonebook", UserSession.accountType);

        // Feeding the dialer's result back to MainActivity starts OutgoingCallActivity and fills
        // the callee fields of UserSession.
        shadowOf(main).receiveResult(dialerIntent, Activity.RESULT_OK, result);
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(OutgoingCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("3001234567", UserSession.calleeId);
        assertEquals("Alice", UserSession.calleeName);

        // With both logins, History calls a phonebook number by its last ten digits and a
        // Facebook id whole.
        CallHistoryDatabase db = new CallHistoryDatabase(app);
        // "+13125550177" is expected to be called as "3125550177", its last ten digits. Grace's
        // "fbdial" id is expected to be passed on unchanged.
        db.insertCallHistory("Zoe", "+13125550177", "00:42", 0, "dial");
        db.insertCallHistory("Grace", "100004567890123", "00:10", 0, "fbdial");
        db.close();
        prefs("userName", "Lena", "userIdFB", "1001");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dialerIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        for (String[] callee : new String[][] {{"Zoe", "3125550177"}, {"Grace", "100004567890123"}}) {
            dialer = Robolectric.buildActivity(DialerActivity.class, dialerIntent).setup().get();
            // Call history is the first fragment. Rows are found by label rather than by position,
            // so the test does not depend on the order of rows.
            ListView calls = list(dialer.getSupportFragmentManager().getFragments().get(0));
            waitFor(() -> calls.getAdapter().getCount() == 2);
            tapRow(calls, rows(calls, R.id.historyLabel).indexOf(callee[0]));
            // Item 0 of the row's options dialog is "Call".
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            shadowOf(main).receiveResult(dialerIntent, Activity.RESULT_OK, shadowOf(dialer).getResultIntent());
            assertEquals(callee[1], UserSession.calleeId);
        }
    }

    @Test
    public void callingYourOwnNumberIsRefused() throws Exception {
        phonebookWithAliceOnFreeTalk();
        // Setting the own id to Alice's number makes tapping her a self-call.
        prefs("userId", "3001234567");
        DialerActivity dialer = open();
        ListView contacts = list(DialerActivity.contactsFragment);
        waitFor(() -> contacts.getAdapter().getCount() == 4);
        tapRow(contacts, 1);
        assertEquals("Looks like calling youself!", ShadowToast.getTextOfLatestToast());
        assertFalse(dialer.isFinishing());
    }

    @Test
    public void facebookFriendsAreListedSearchedInvitedAndCalled() throws Exception {
        // The friends list adds an "+Invite" row after the two friends, giving three rows.
        serveGraph("/me/friends", "{\"data\":[{\"id\":\"2002\",\"name\":\"Grace\"},{\"id\":\"2003\",\"name\":\"Heidi\"}]}");
        prefs("userName", "Frank", "userIdFB", "1001");
        DialerActivity dialer = open();
        ListView friends = list(DialerActivity.facebookContactsFragment);
        waitFor(() -> friends.getAdapter().getCount() == 3);
        assertEquals(asList("Grace", "Heidi", "+Invite"), rows(friends, R.id.label));

        EditText search = (EditText) DialerActivity.facebookContactsFragment.getView().findViewById(R.id.search_edt);
        search.setText("hei");
        assertEquals(asList("Heidi"), rows(friends, R.id.label));
        search.setText("nd");
        assertEquals(asList(), rows(friends, R.id.label));
        search.setText("f");
        // The user's own name "Frank" is not in the list, so "f" matches nothing.
        assertEquals(asList(), rows(friends, R.id.label));
        search.setText("");

        serveGraph("/me/friends", "{\"data\":[{\"id\":\"2002\",\"name\":\"Grace\"},{\"id\":\"2004\",\"name\":\"Ivan\"}]}");
        dialer.viewPager.setCurrentItem(2);
        tabView(dialer, InviteFragment.class).findViewById(R.id.btnSyncFB).performClick();
        assertEquals(1, dialer.viewPager.getCurrentItem());
        // Right after a sync the list is empty until the new friends load.
        assertEquals(0, friends.getAdapter().getCount());
        DialerActivity.facebookContactsFragment.getView().findViewById(R.id.keyboardButton).performClick();
        // 4-8-2-6 maps to I-V-A-N on the keypad. The filter is typed again after the reload
        // because the reload replaces the rows.
        search.setText("4826");
        waitFor(() -> friends.getAdapter().getCount() == 3);
        search.setText("4826");
        assertEquals(asList("Ivan"), rows(friends, R.id.label));
        search.setText("");

        // Tapping the "+Invite" row opens a share chooser instead of returning a callee.
        tapRow(friends, 2);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(dialer).getNextStartedActivity().getAction());
        tapRow(friends, 0);
        Intent result = shadowOf(dialer).getResultIntent();
        assertEquals("2002", result.getStringExtra("calleeId"));
        assertEquals("Grace", result.getStringExtra("calleeName"));
        assertEquals("facebook", UserSession.accountType);

        // A sync that gets no friends back lists what is stored.
        serveGraph("/me/friends", "{}");
        tabView(dialer, InviteFragment.class).findViewById(R.id.btnSyncFB).performClick();
        waitFor(() -> friends.getAdapter().getCount() == 1);
        assertEquals(asList("+Invite"), rows(friends, R.id.label));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void callHistoryShowsCallsWithTimeOrDateAndOffersCallOrDelete() throws Exception {
        // An empty history shows a single placeholder row.
        DialerActivity empty = open();
        ListView history = list(empty.getSupportFragmentManager().getFragments().get(0));
        waitFor(() -> history.getAdapter().getCount() == 1);
        assertEquals(asList("No call history found"), rows(history, R.id.historyLabel));

        CallHistoryDatabase db = new CallHistoryDatabase(app);
        db.insertCallHistory("Alice", "3001234567", "00:42", 0, "dial");
        // The fourth argument is an age in seconds: the expected date below is now minus 3 * 24 *
        // 3600 * 1000 ms, that is, three days ago.
        db.insertCallHistory("Grace", "2002", "0", 3 * 24 * 3600, "fbmissed");
        db.close();
        DialerActivity dialer = open();
        ListView calls = list(dialer.getSupportFragmentManager().getFragments().get(0));
        waitFor(() -> calls.getAdapter().getCount() == 2);
        assertEquals(asList("Alice", "Grace"), rows(calls, R.id.historyLabel));
        View today = calls.getAdapter().getView(0, null, calls);
        View older = calls.getAdapter().getView(1, null, calls);
        // A stored duration of "0" is displayed as "00:00".
        assertEquals("00:42", text(today, R.id.historyValues));
        assertEquals("00:00", text(older, R.id.historyValues));
        // A call from today shows a clock time such as "09:41AM", while an older call shows its
        // date as dd/MM/yyyy.
        assertTrue(text(today, R.id.historyCallTime).matches("\\d\\d:\\d\\d(AM|PM|am|pm)"));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L)),
                text(older, R.id.historyCallTime));
        assertEquals(R.drawable.outgoing, shadowOf(((android.widget.ImageView) today.findViewById(R.id.historyResponseIcon)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.missedfb, shadowOf(((android.widget.ImageView) older.findViewById(R.id.historyResponseIcon)).getDrawable()).getCreatedFromResId());
        // Grace's row hides its number but keeps its space in the layout.
        assertEquals(View.INVISIBLE, older.findViewById(R.id.historyNumber).getVisibility());

        tapRow(calls, 1);
        // Item 1 of the options dialog deletes the call from both the list and the database.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(asList("Alice"), rows(calls, R.id.historyLabel));
        assertEquals(1, new CallHistoryDatabase(app).getCallHistoryCount());

        tapRow(calls, 0);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Call", shadowOf(options).getItems()[0].toString());
        shadowOf(options).clickOnItem(0);
        Intent result = shadowOf(dialer).getResultIntent();
        assertEquals("3001234567", result.getStringExtra("calleeId"));
        assertEquals("Alice", result.getStringExtra("calleeName"));
        assertEquals("phonebook", UserSession.accountType);
    }

    /**
     * Reads the text of a TextView inside a list row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void inviteTabSharesAndClearsTheCallLog() {
        CallHistoryDatabase db = new CallHistoryDatabase(app);
        db.insertCallHistory("Alice", "3001234567", "00:42", 0, "dial");
        db.close();
        DialerActivity dialer = open();
        // With no login there are only two tabs, so page 1 is Invite.
        dialer.viewPager.setCurrentItem(1);
        View invite = tabView(dialer, InviteFragment.class);

        invite.findViewById(R.id.btnInvite).performClick();
        Intent chooser = shadowOf(dialer).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text must carry the app's package id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.dalvevio.freetalk"));

        invite.findViewById(R.id.btnClearLog).performClick();
        assertEquals("Logs history deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new CallHistoryDatabase(app).getCallHistoryCount());
    }

    @Test
    public void syncWithoutThatLoginGoesBackToRegistration() {
        // Without the matching login, each sync button finishes the dialer with a marker calleeId
        // that tells the caller which login to start.
        for (int button : new int[] {R.id.btnSync, R.id.btnSyncFB}) {
            DialerActivity dialer = open();
            dialer.viewPager.setCurrentItem(1);
            tabView(dialer, InviteFragment.class).findViewById(button).performClick();
            assertTrue(dialer.isFinishing());
            assertEquals(button == R.id.btnSync ? "syncwithphonebook" : "syncwithfacebook",
                    shadowOf(dialer).getResultIntent().getStringExtra("calleeId"));
        }
    }
}
