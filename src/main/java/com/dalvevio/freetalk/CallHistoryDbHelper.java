/*
 * Opens the app's SQLite file at schema version 1 and, on first creation, builds two tables: a
 * call log with timestamp, usage and flag columns, and a contact list.
 */
package com.dalvevio.freetalk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CallHistoryDbHelper extends SQLiteOpenHelper {

	public CallHistoryDbHelper(Context context) {

		super(context, "callhistory.db", null, 1);
	}

	public SQLiteDatabase getDatabase() {
		
		return getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// calltime defaults to the insert time, and usageinkb and sendtoserver default to 0, so
		// inserts may leave those columns out.
		db.execSQL("create table videocallhistory(_id integer primary key autoincrement, friendname text not null, friendnumber text not null, callhistory text not null, calltime datetime default current_timestamp, callflag text not null, usageinkb integer DEFAULT  0, sendtoserver integer DEFAULT 0 );");
		db.execSQL("create table contactlist(_id integer primary key autoincrement, friendname text not null, friendnumber text not null, photoimage text not null, flag text not null );");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	
	}

}
