/*
 * Handles four buttons on the invite screen: sharing an invite text, resyncing phonebook contacts,
 * resyncing the friend list, and clearing the call log. Both sync actions read the default
 * SharedPreferences. When the state they need is present, they switch DialerActivity's pager and
 * reload a fragment held in DialerActivity's static fields. Otherwise they finish the activity
 * with a calleeId marker, "syncwithphonebook" or "syncwithfacebook", as its result.
 */
package com.dalvevio.freetalk;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

public class InviteFragment extends Fragment implements View.OnClickListener {

	View rootView = null;
	
	
	/**
	 * Sends plain text through ACTION_SEND and wraps it in a chooser, so the user picks which app
	 * shares it.
	 */
	private void shareInvite() {
		 Intent inviteIntent = new Intent();                  
         inviteIntent.setAction(Intent.ACTION_SEND);                   
         inviteIntent.putExtra(Intent.EXTRA_TEXT, "Hi, install this app to call me for free : https://play.google.com/store/apps/details?id=com.dalvevio.freetalk");
         inviteIntent.putExtra(Intent.EXTRA_SUBJECT, "FreeTalk");
         inviteIntent.setType("text/plain");
         startActivity(Intent.createChooser(inviteIntent, "Invite a friend"));
	}
	
	
	/**
	 * Requires mobileverified to be "Y"; when the key is unset it defaults to "N" and the activity
	 * finishes with the marker instead.
	 */
	private void syncWithPhonebook() {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		String mobileVerified = prefs.getString("mobileverified", "N");
		String userName = prefs.getString("userName", null);

		if (mobileVerified.equals("Y")) {

			((DialerActivity) getActivity()).viewPager.setCurrentItem(1);
			DialerActivity.contactsFragment.reloadContacts();
		}
		else {

			Intent resultIntent = new Intent();
			resultIntent.putExtra("calleeId", "syncwithphonebook");

			Activity act = getActivity();

			// The result goes on the parent when this activity is embedded in one, otherwise on
			// the activity itself.
			if (act.getParent() == null) {
				act.setResult(Activity.RESULT_OK, resultIntent);
			} else {
				act.getParent().setResult(Activity.RESULT_OK, resultIntent);
			}

			act.finish();

		}


	}

	/**
	 * Gated on a stored userName. The pager page depends on mobileverified: page 2 when it is "Y",
	 * otherwise page 1.
	 */
	private void syncWithFacebook() {


		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String userName = prefs.getString("userName", null);
		String mobileVerified = prefs.getString("mobileverified", "N");

		if (userName != null) {

			DialerActivity dialerActivity;			

			dialerActivity = (DialerActivity) getActivity();


			if (mobileVerified.equals("Y")) {

				dialerActivity.viewPager.setCurrentItem(2);
			} else {

				dialerActivity.viewPager.setCurrentItem(1);

			}
			
			// Clears the memory and disk image caches, only once the loader has been initialised,
			// so the reload below fetches the pictures again.
			if(ImageLoader.getInstance().isInited() == true) {
				ImageLoader.getInstance().clearMemoryCache();
				ImageLoader.getInstance().clearDiskCache();
			}
						

			DialerActivity.facebookContactsFragment.loadFriends();

		} else {

			Intent resultIntent = new Intent();
			resultIntent.putExtra("calleeId", "syncwithfacebook");
			Activity act = getActivity();

			if (act.getParent() == null) {
				act.setResult(Activity.RESULT_OK, resultIntent);
			} else {
				act.getParent().setResult(Activity.RESULT_OK, resultIntent);
			}

			act.finish();

		}

	}

	private void clearLogs() {

		// Opens, clears and closes the log database. CallHistoryFragment's cached list is not
		// touched here; it reloads in onCreateView when its size no longer matches the stored
		// count.
		CallHistoryDatabase database = new CallHistoryDatabase(getActivity());
		database.clearCallHistory();
		database.close();

		Toast.makeText(getActivity(), "Logs history deleted.", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {

		// Dispatches by view id; clicks from any other view do nothing.
		switch (v.getId()) {
		case R.id.btnInvite:
			shareInvite();
			break;

		case R.id.btnSync:

			syncWithPhonebook();
			break;

		case R.id.btnSyncFB:

			syncWithFacebook();
			break;

		case R.id.btnClearLog:

			clearLogs();
			break;

		}	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		

		rootView = inflater.inflate(R.layout.invite, container, false);
		
		TextView textUfoneInfo = (TextView) rootView.findViewById(R.id.textUfone);
		// LinkMovementMethod makes the links in this text view respond to taps.
		textUfoneInfo.setMovementMethod(LinkMovementMethod.getInstance());

		rootView.findViewById(R.id.btnInvite).setOnClickListener(this);
		rootView.findViewById(R.id.btnSync).setOnClickListener(this);
		rootView.findViewById(R.id.btnSyncFB).setOnClickListener(this);
		rootView.findViewById(R.id.btnClearLog).setOnClickListener(this);		

		return rootView;
	}	
	
	
}
