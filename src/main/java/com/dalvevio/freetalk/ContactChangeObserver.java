/*
 * Records any change reported to this observer by writing "contactchanged" = "Y" to the default
 * shared preferences. Code that reads the flag must clear it itself, because nothing here resets
 * it.
 */
package com.dalvevio.freetalk;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.preference.PreferenceManager;

public class ContactChangeObserver extends ContentObserver {

	Context context= null;
	public ContactChangeObserver(Context cxt) {
		// With a null Handler, onChange runs on whichever thread delivers the notification rather
		// than being posted to a looper.
		super(null);
		context = cxt;
	}


	@Override  
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("contactchanged", "Y");
        // commit() writes synchronously, so the flag is on disk before onChange returns.
        editor.commit();
        }

}
