/*
 * Exercises CallHistoryDatabase directly. One test checks that history stays capped at 500 rows
 * across a reopen. The other checks how contact numbers are matched and flagged, and that the two
 * kinds of contact are cleared separately.
 */
package com.dalvevio.freetalk;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;

public class CallHistoryDatabaseTest extends AppTestBase {

    @Test
    public void keepsTheNewest500Calls() {
        CallHistoryDatabase db = new CallHistoryDatabase(app);
        // 505 inserts, 5 over the limit, each with a duration of i * 60.
        for (int i = 0; i < 505; i++) {
            db.insertCallHistory("caller" + i, "30000000" + i, "0", i * 60, "dial");
        }
        db.close();
        // The count is read from a new instance after close, so the cap has to hold for what was
        // stored.
        db = new CallHistoryDatabase(app);
        assertEquals(500, db.getCallHistoryCount());
        Cursor oldest = db.getCallHistory();
        oldest.moveToLast();
        // Column 1 is the name. The test expects caller499 as the last row getCallHistory returns.
        assertEquals("caller499", oldest.getString(1));
        db.close();
    }

    @Test
    public void matchesStoredNumbersAndFlagsFriends() {
        CallHistoryDatabase db = new CallHistoryDatabase(app);
        // The same kinds of number appear in differing formats: Alice with a +92 prefix, Bob with
        // a leading 0, and Grace with a short id and the flag "1f".
        db.insertContact("Alice", "+923001234567", "0", "");
        db.insertContact("Bob", "03017654321", "0", "");
        db.insertContact("Grace", "2002", "1f", "");

        // A 10-digit number finds the stored form of a matching contact. An unknown number, as on
        // the next line, comes back unchanged.
        assertEquals("+923001234567", db.findFriendNumber("3001234567"));
        assertEquals("3009990000", db.findFriendNumber("3009990000"));
        // The history row keeps the matched stored number in column 2, and an empty duration shows
        // as "00:00" in column 3.
        db.insertCallHistory("Alice", "3001234567", "", 0, "received");
        Cursor call = db.getCallHistory();
        call.moveToFirst();
        assertEquals("+923001234567", call.getString(2));
        assertEquals("00:00", call.getString(3));

        // Returns the number of rows changed: only Alice matches 3001234567. getNumbersByFlag("1")
        // then finds one row, so Grace's "1f" is not treated as "1".
        assertEquals(1, db.updateFlag("3001234567", "1"));
        Cursor friends = db.getNumbersByFlag("1");
        assertEquals(1, friends.getCount());
        // With an empty filter, the test expects Grace first and Alice second.
        Cursor contacts = db.getContacts("");
        contacts.moveToFirst();
        assertEquals("Grace", contacts.getString(0));
        contacts.moveToNext();
        assertEquals("Alice", contacts.getString(0));

        // The two counts are separate: 2 for one kind of contact and 1 for the other. Each clear
        // empties only its own kind, as the counts after each clear show.
        assertEquals(2, db.getContactCount());
        assertEquals(1, db.getFlaggedContactCount());
        db.clearContacts();
        assertEquals(0, db.getContactCount());
        assertEquals(1, db.getFlaggedContactCount());
        db.clearFlaggedContacts();
        assertEquals(0, db.getFlaggedContactCount());
        db.close();
    }
}
