/*
 * Keeps a call log and a contact list in two SQLite tables, "videocallhistory" and "contactlist",
 * using a database opened by CallHistoryDbHelper. The constructor opens the database and trims the
 * log to its newest 500 rows. Call inserts first resolve the number against the contact list
 * through findFriendNumber, and they store a timestamp counted back from the current time.
 * Contacts carry a flag column: the values '0'/'1' and '0f'/'1f' split them into two groups that
 * are counted and cleared separately. Query methods hand open cursors to the caller, and close()
 * shuts both the helper and the database.
 */
package com.dalvevio.freetalk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CallHistoryDatabase {

	private SQLiteDatabase database;
	private CallHistoryDbHelper dbHelper;

	private String[] callHistoryColumns = { "_id", "friendname", "friendnumber",
			"callhistory", "calltime", "callflag" };

	private String[] contactColumns = { "friendname", "friendnumber", "flag" };

	public CallHistoryDatabase(Context context) {

		dbHelper = new CallHistoryDbHelper(context);
		database = dbHelper.getDatabase();
		// Trimming only runs here, at construction, so the log can grow past 500 rows while this
		// instance is in use.
		if (getCallHistoryCount() > 500) {
			trimCallHistory();
		}
	}

	// Returns the time call_time seconds ago, formatted for the database.
	private String formatTimestamp(int call_time) {
		SimpleDateFormat dbDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		long timenow = new Date().getTime();
		// For example, a call_time of 90 gives 90000 ms, so the stored time is 90 seconds before
		// now.
		long endtimeinmillis = (call_time * 1000);
		long originaltimeinmillis = timenow - endtimeinmillis;

		java.util.Date originaltime = new Date(originaltimeinmillis);

		String originaltimestring = dbDate.format(originaltime).toString();
		return originaltimestring;

	}

	// Deletes the oldest call history rows so that at most 500 remain.
	private void trimCallHistory() {
		String[] tableColumns = new String[] { "_id" };

		// Rows are sorted oldest first, so the first counter rows walked below are the ones
		// deleted.
		Cursor callhistory = database.query("videocallhistory", tableColumns,
				null, null, null, null, "calltime ASC");

		callhistory.moveToFirst();

		int alltherows = callhistory.getCount();

		if (alltherows > 500) {

			int counter = alltherows - 500;
			// The list starts with "0" so each id can be added with a leading comma and the IN
			// clause is never empty. With 503 rows, counter is 3 and the list becomes "0,a,b,c".
			String deletelist = "0";

			for (int i = 0; i < counter; i++) {
				deletelist = deletelist + "," + callhistory.getString(0).toString();
				callhistory.moveToNext();
			}

			database.delete("videocallhistory", "_id in (" + deletelist + ")",
					null);
		}

		callhistory.close();

	}

	public int updateFlag(String friendnumber, String newflag) {

		ContentValues values = new ContentValues();
		values.put("flag", newflag);

		// The wildcards around the number make this a substring match, so one call can update
		// several contacts; the return value is the number of rows changed.
		String sel = "friendnumber like ? ";
		return database.update("contactlist", values, sel,
				new String[] { "%" + friendnumber + "%" });

	}

	public void close() {
		dbHelper.close();
		database.close();
	}

	public void deleteCallHistory(String rowid) {

		database.delete("videocallhistory", "_id = ?",
				new String[] { String.valueOf(rowid) });

	}

	public void insertCallHistory(String friendname, String friendnumber,
			String callhistory, int calltime, String callflag) {

		// When a session number is set, it replaces the caller-supplied number before the contact
		// lookup.
		if (UserSession.activeNumber != "")
			friendnumber = UserSession.activeNumber;

		String tempnumber = findFriendNumber(friendnumber);


		// This applies only when no stored contact matched (the lookup returned its input
		// unchanged) and that number contains the given name. In that case both the name and the
		// number are stored as the session number.
		if (UserSession.activeNumber != "" && tempnumber.equals(friendnumber)
				&& tempnumber.contains(friendname)) {
			tempnumber = UserSession.activeNumber;
			friendname = tempnumber;

		}
		ContentValues values = new ContentValues();
		values.put("friendname", friendname);
		values.put("friendnumber", tempnumber);
		// An empty or "0" duration is stored as "00:00".
		values.put("callhistory",
				(callhistory == "" || callhistory.equals("0")) ? "00:00"
						: callhistory);
		values.put("calltime", formatTimestamp(calltime));
		values.put("callflag", callflag);

		database.insert("videocallhistory", null, values);
	}

	public void insertContact(String friendname, String freindnumber,
			String flag, String photoimage) {

		ContentValues values = new ContentValues();
		values.put("friendname", friendname);
		values.put("friendnumber", freindnumber);
		values.put("photoimage", photoimage);
		values.put("flag", flag);

		database.insert("contactlist", null, values);
	}

	public Cursor getCallHistory() {

		Cursor mCursor = database.query("videocallhistory",
				callHistoryColumns, null, null, null, null, " calltime DESC");

		return mCursor;
	}

	public Cursor getContacts( String filtersql) {

		// An empty filter becomes null, so the query has no WHERE clause and returns every
		// contact. Any other value is used directly as the SQL selection.
		if(filtersql.equals(""))
			filtersql=null;
		
		Cursor mCursor = database.query("contactlist", contactColumns,
				filtersql, null, null, null,
				" flag DESC ,LOWER(friendname) ASC");

		return mCursor;
	}

	public long getCallHistoryCount() {
		String query = " select Count(*) from videocallhistory";

		return DatabaseUtils.longForQuery(database, query, null);
	}

	public Cursor getNumbersByFlag(String flag) {

		// The flag value is placed into the SQL text without quotes, so the caller's string must
		// already be a valid SQL operand.
		String filter = "flag = " + flag;
		String[] columns = { "friendnumber" };
		Cursor mCursor = database.query("contactlist", columns, filter, null,
				null, null, " flag DESC ,LOWER(friendname) ASC");

		return mCursor;
	}

	// Returns the stored contact number containing friendnumber, or friendnumber itself if none matches.
	public String findFriendNumber(String friendnumber) {

		String sel = "friendnumber like ? ";
		String[] columns = { "friendnumber" };

		// No ordering is given, so when several contacts match, whichever row comes first is
		// returned.
		Cursor mCursor = database.query("contactlist", columns, sel,
				new String[] { "%" + friendnumber + "%" }, null, null, null);

		if (mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			friendnumber = mCursor.getString(0).toString();
		}
		mCursor.close();

		return friendnumber;

	}

	public void clearCallHistory() {
		database.delete("videocallhistory", null, null);
	}

	public void clearContacts() {
		// This removes only the '0'/'1' group that getContactCount counts; the '0f'/'1f' rows
		// remain.
		database.delete("contactlist", "flag = '0' OR flag = '1'", null);
	}

	public void clearFlaggedContacts() {
		// This removes only the '0f'/'1f' group, which getFlaggedContactCount counts.
		database.delete("contactlist", "flag = '0f' OR flag = '1f'", null);
	}
	
	public long getContactCount() {
		String query = " select Count(*) from contactlist WHERE flag = '0' OR flag = '1'";

		return DatabaseUtils.longForQuery(database, query, null);
	}
	
	public long getFlaggedContactCount() {
		String query = " select Count(*) from contactlist WHERE flag = '0f' OR flag = '1f'";

		return DatabaseUtils.longForQuery(database, query, null);
	}

}
