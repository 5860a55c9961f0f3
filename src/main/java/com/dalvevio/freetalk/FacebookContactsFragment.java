/*
 * Shows the user's Facebook friends in a searchable list and returns the chosen friend to the
 * hosting activity. When no friends are held, onCreateView either opens a Facebook session and
 * requests /me/friends, storing each friend in CallHistoryDatabase with flag "1f", or reads the
 * database directly; both paths end in ContactLoadTask, which fills friends and copies it into
 * filteredFriends, the list ContactAdapter draws. On every edit the search box's TextWatcher
 * rebuilds filteredFriends by substring match and, in numeric mode, by expanding dial-pad digits
 * into letters looked up in searchIndexText, with matchedIndexKeys keeping each friend to one
 * entry.
 */
package com.dalvevio.freetalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookContactsFragment extends Fragment implements View.OnClickListener {

	/**
	 * Both the session-open request and the permission checks read this list, filled once by the
	 * anonymous subclass's initializer.
	 */
	private static final List<String> requiredPermissions = new ArrayList<String>() {
		{
			add("user_friends");
			add("public_profile");
			add("email");
		}
	};
	private UiLifecycleHelper uiLifecycleHelper;
	private Bundle savedState;
	/**
	 * Lowercased lookup text for keypad search; null means it must be rebuilt, which loadFriends
	 * and onLoadFinished force and the TextWatcher does lazily.
	 */
	private String searchIndexText;
	private ContactChangeObserver contactObserver;
	/**
	 * Hidden "values" text of the last tapped row, passed on as the callee id.
	 */
	private String selectedValue;
	private ListView contactList;
	ContactAdapter contactAdapter;
	EditText searchEdit;
	/**
	 * Full list of row maps keyed by database column name; only ContactLoadTask refills it and
	 * only it and loadFriends clear it.
	 */
	ArrayList<HashMap<String, Object>> friends = new ArrayList<HashMap<String, Object>>();
	/**
	 * The adapter keeps a reference to this list, so it is cleared and refilled in place, never
	 * reassigned; copying friends here yields an empty list because friends is still empty.
	 */
	ArrayList<HashMap<String, Object>> filteredFriends = new ArrayList<HashMap<String, Object>>(
			friends);
	ArrayList<Integer> matchedIndexes = new ArrayList<Integer>();
	ImageButton keyboardButton = null;
	/**
	 * Dial-pad key to the letters it stands for; 0, 1, +, # and * map only to themselves, and the
	 * TextWatcher does not expand queries that contain them.
	 */
	final static HashMap<Character, String> keypadLetters = new HashMap<Character, String>() {
		{
			put('0', "0");
			put('1', "1");
			put('2', "abc");
			put('3', "def");
			put('4', "ghi");
			put('5', "jkl");
			put('6', "mno");
			put('7', "pqrs");
			put('8', "tuv");
			put('9', "wxyz");
			put('+', "+");
			put('#', "#");
			put('*', "*");
		}
	};
	/**
	 * Created in onCreateView, so loadFriends, which reuses it, must only run after that.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Set by toggleKeyboardMode and cleared by it or onSearchClicked; the TextWatcher only expands
	 * digits to letters while it is set.
	 */
	private boolean numericMode = false;
	/**
	 * Positions already put into filteredFriends during the current edit, each wrapped as "$i$" so
	 * "$1$" cannot match inside "$12$"; after friends 0 and 3 match it reads "$0$$3$".
	 */
	private String matchedIndexKeys;
	private String currentQuery;
	/**
	 * Built by initImageLoader and read by every picture load in getView, so initImageLoader must
	 * run before the list draws.
	 */
	public static DisplayImageOptions imageOptions;
	public static ImageLoadingListener imageListener = new ImageDisplayListener();
	Context appContext = null;
	android.support.v4.app.FragmentActivity activity = null;
	View rootView = null;
	LayoutInflater layoutInflater;
	CallHistoryDatabase contactsDb = null;
	public FacebookContactsFragment() {
		this.matchedIndexKeys = "";
		this.currentQuery = "";
	}

	@Override

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_edt:
			this.onSearchClicked(v);
			break;
		case R.id.keyboardButton:
			this.toggleKeyboardMode(v);
		default:
			// do nothing

		}
	}

	/**
	 * Builds the list screen and may start a load before contactAdapter exists; that works because
	 * a load ends in ContactLoadTask.onPostExecute, which runs on the UI thread only after this
	 * method returns and the adapter is set.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.contacts, container, false);

		getActivity()
				.getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		this.contactList = (ListView) rootView.findViewById(android.R.id.list);

		this.searchEdit = (EditText) rootView.findViewById(R.id.search_edt);
		this.searchEdit.setOnClickListener(this);

		this.keyboardButton = (ImageButton) rootView
				.findViewById(R.id.keyboardButton);
		this.keyboardButton.setOnClickListener(this);		

		activity = getActivity();
		appContext = activity.getApplicationContext();
		contactsDb = new CallHistoryDatabase(activity);
		

		/**
		 * Initialize Image Loader
		 */
		FacebookContactsFragment.initImageLoader(activity);

		progressDialog = new ProgressDialog(activity);
		// Loading only when friends is empty means a view recreated on the same fragment instance
		// reuses the friends already in memory.
		if(this.friends.size() == 0){
			
			progressDialog.setTitle("Loading Facebook contacts");
			progressDialog.setMessage("Please wait....");
			progressDialog.show();
			// With no flagged contacts in the database the list comes from Facebook; otherwise the
			// stored contacts are read without a network call.
			if(contactsDb.getFlaggedContactCount() == 0){
				/**
				 * Fetch contacts from Facebook
				 */
				this.initFacebookSession();
				this.fetchFacebookFriends(activity);				
			}else{
				/**
				 * Load contacts from the database
				 */
				new ContactLoadTask().execute(new String[0]);				
			}	
		}
		

		this.layoutInflater = inflater;
		this.contactAdapter = new ContactAdapter(activity,
				R.layout.rowlayoutcontact, filteredFriends);

		

		// Assign adapter to ListView
		this.contactList.setFocusable(true);
		this.contactList.setAdapter(this.contactAdapter);
		this.contactList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent,
							final View view, int position, long id) {
						// The hidden "values" view holds the row's friendnumber, which getView
						// also uses as the Graph id in the picture URL.
						TextView textView = (TextView) view
								.findViewById(R.id.values);

						String temp = textView.getText().toString();
						selectedValue = temp;

						temp = ((TextView) view.findViewById(R.id.label))
								.getText().toString();
						// The synthetic "+Invite" row opens a share chooser; any other row returns
						// its id and name to the caller.
						if (temp.equals("+Invite"))
							shareInvite();
						else
							finishWithCallee(selectedValue, temp);
					}
				});

		this.searchEdit.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable arg0) {
				// Each edit rebuilds the result from scratch, so the duplicate tracker and
				// filteredFriends are both reset first.
				matchedIndexKeys = "";
				String temp = searchEdit.getText().toString().toLowerCase();
				boolean applyNumTwist = false;

				filteredFriends.clear();
				currentQuery = temp;

				// The index is built lazily from the friends present now and kept until a reload
				// sets it back to null.
				if (searchIndexText == null)
					buildSearchIndex();

				/**
				 * Filter out the entries that contain the entered text in the
				 * ListView
				 */
				int count = friends.size();
				for (int i = 0; i < count; i++) {
					String fName = friends.get(i).get("friendname").toString().toLowerCase();
					// Case-insensitive substring test; an empty query matches every friend, so
					// clearing the box restores the whole list including "+Invite". Example: "an"
					// matches "Dana" at index 1.
					if (temp.length() <= fName.length()
							&& fName.indexOf(temp) > -1) {
						filteredFriends.add(friends.get(i));
						// Records position i so the keypad pass below skips this friend.
						matchedIndexKeys += "$" + i + "$";
					}
				}

				// Only the keypad expansion sees this cut: ten or more characters keep the first
				// nine, so "2345678923" is expanded as "234567892", while the substring pass above
				// already used the full text.
				if (numericMode && temp.length() >= 10)
					temp = temp.substring(0, 9);
				/**
				 * Check whether the query can be expanded into keypad letters
				 */
				if (temp.equals("") || temp.indexOf("0") > -1
						|| temp.indexOf("1") > -1 || temp.indexOf("*") > -1
						|| temp.indexOf("#") > -1 || temp.indexOf("+") > -1) {
					// An empty query or one holding 0, 1, *, # or + gets no letter expansion; in
					// numeric mode the box is refiltered with its length cap raised from 10 to 13.
					if (numericMode)
						applyInputFilters(13);
				} else if (numericMode && temp.matches("-?\\d+(\\.\\d+)?")) {
					applyNumTwist = true;
				}

				if (applyNumTwist) {
					// Each surviving letter string is looked up and its friends appended after the
					// substring matches. Example: "23" expands to the nine strings "ad" through
					// "cf", and only those occurring in some name are kept.
					ArrayList<String> permutationQuery = expandKeypadPrefixes(temp);
					int count2 = permutationQuery.size();
					for (int k = 0; k < count2; k++) {
						temp = permutationQuery.get(k).toString();

						// findFriendIndexes skips positions already in matchedIndexKeys and
						// records the new ones, so a friend found by several strings appears once.
						ArrayList<Integer> indexes = findFriendIndexes(temp);
						int count3 = indexes.size();
						for (int j = 0; j < count3; j++) {
							int index = indexes.get(j);
							filteredFriends.add(friends.get(index));
						}
					}
				}

				contactAdapter.notifyDataSetChanged();
			}

			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}
		});

		/**
		 * Register for ContactsContract change observer
		 */
		contactObserver = new ContactChangeObserver(activity);
		activity.getContentResolver().registerContentObserver(
				ContactsContract.Contacts.CONTENT_URI, true, contactObserver);

		return rootView;
	}

	/**
	 * Marks the DialerActivity host as stopped, returns RESULT_OK with the callee id and name as
	 * extras, sets the account type to "facebook" and finishes; the host must be a DialerActivity
	 * or the cast fails.
	 */
	private void finishWithCallee(String contactId, String contactName) {
		((DialerActivity) activity).isStopped = true;
		Intent output = null;

		if (contactId != null && contactName != null) {
			output = new Intent();
			output.putExtra("calleeId", contactId);
			output.putExtra("calleeName", contactName);
			UserSession.accountType =  "facebook";
		}

		if (activity.getParent() == null) {
			activity.setResult(Activity.RESULT_OK, output);
		} else {
			activity.getParent().setResult(Activity.RESULT_OK, output);
		}

		activity.finish();
	}

	private void shareInvite() {
		Intent i = new Intent();

		i.setAction(Intent.ACTION_SEND);
		
		i.putExtra(Intent.EXTRA_TEXT, "Hi, install this app to call me for free : https://play.google.com/store/apps/details?id=com.dalvevio.freetalk");
		i.putExtra(Intent.EXTRA_SUBJECT, "FreeTalk");
		i.setType("text/plain");

		startActivity(Intent.createChooser(i, "Invite a friend"));
	}

	/**
	 * Only acts in numeric mode: it returns to text entry, shows the keyboard and swaps the digit
	 * filter for a single 20-character length limit.
	 */
	public void onSearchClicked(View view) {
		if (this.numericMode) {
			this.numericMode = false;
			this.keyboardButton
					.setBackgroundResource(R.drawable.ic_numeric_dialpad);
			this.searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
			InputFilter[] fArray = new InputFilter[1];
			fArray[0] = new LengthFilter(20);
			this.searchEdit.setFilters(fArray);
		}
	}

	/**
	 * Flips between text and numeric entry; each branch replaces the whole filter array, so the
	 * previous mode's length limit and digit filter do not carry over.
	 */
	public void toggleKeyboardMode(View view) {

		if (this.numericMode) {
			this.numericMode = false;
			this.keyboardButton
					.setBackgroundResource(R.drawable.ic_numeric_dialpad);
			this.searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			InputFilter[] fArray = new InputFilter[1];
			fArray[0] = new LengthFilter(20);
			this.searchEdit.setFilters(fArray);
		} else {
			this.numericMode = true;
			this.keyboardButton
					.setBackgroundResource(R.drawable.ic_allchar_dialpad);
			this.searchEdit.setInputType(InputType.TYPE_CLASS_PHONE);
			// Rejects the whole insertion when any inserted character is outside the digits, +, *
			// and #: returning "" inserts nothing and null keeps the input. Pasting "12a"
			// therefore adds nothing.
			InputFilter filter = new InputFilter() {

				public CharSequence filter(CharSequence source, int start,
						int end, Spanned dest, int dstart, int dend) {
					if (end > start) {
						char[] acceptedChars = new char[] {'0', '1', '2',
								'3', '4', '5', '6', '7', '8', '9', '+', '*','#' };
						for (int index = start; index < end; ++index) {
							if (!new String(acceptedChars).contains(String
									.valueOf(source.charAt(index)))) {
								return "";
							}
						}
					}
					return null;
				}
			};
			InputFilter[] fArray = new InputFilter[2];
			fArray[0] = new LengthFilter(10);
			fArray[1] = filter;
			this.searchEdit.setFilters(fArray);
		}
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Forces a fresh fetch from Facebook: clears both lists and the search index, then opens a
	 * session and requests friends again.
	 */
	public void loadFriends() {
		progressDialog.setTitle("Loading Facebook Contacts");
		progressDialog.setMessage("Please wait....");
		progressDialog.show();
		this.filteredFriends.clear();
		this.friends.clear();
		this.searchIndexText = null;
		// Fetch Facebook session
		this.initFacebookSession();
		this.fetchFacebookFriends(activity);
	}

	/**
	 * Each call creates a new UiLifecycleHelper whose status callback, like the one in
	 * ensureActiveSession, routes to onSessionStateChanged; the lifecycle overrides forward to the
	 * helper created last.
	 */
	private void initFacebookSession() {

		this.uiLifecycleHelper = new UiLifecycleHelper(activity,
				new com.facebook.Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state,
							Exception exception) {
						onSessionStateChanged(session, state, exception);
					}
				});
		this.uiLifecycleHelper.onCreate(savedState);
		ensureActiveSession();

	}

	/**
	 * Opens a session with the login UI allowed and the required permissions when none is open,
	 * returning false because it is not ready yet; returns true when one is already open.
	 */
	private boolean ensureActiveSession() {
		Session session = Session.getActiveSession();

		if (session == null || !session.isOpened()) {
			Session.openActiveSession(activity, true, requiredPermissions,
					new Session.StatusCallback() {
						@Override
						public void call(Session session, SessionState state,
								Exception exception) {
							onSessionStateChanged(session, state, exception);
						}
					});
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Only an opened session lacking any required permission shows the dialog: the positive button
	 * asks for just the missing permissions and the negative one finishes the activity. Other
	 * states and a fully granted session do nothing here.
	 */
	private void onSessionStateChanged(final Session session,
			SessionState state, Exception exception) {
		if (state.isOpened() && !hasRequiredPermissions(session)) {

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.need_perms_alert_text);
			builder.setPositiveButton(R.string.need_perms_alert_button_ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							session.requestNewReadPermissions(new Session.NewPermissionsRequest(
									activity, getMissingPermissions(session)));
						}
					});
			builder.setNegativeButton(R.string.need_perms_alert_button_quit,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.finish();
						}
					});
			builder.show();

		} else if (state.isOpened()) {
		}
	}

	/**
	 * Starts from all required permissions and removes each one the session holds; a null session
	 * or permission list returns all three.
	 */
	private List<String> getMissingPermissions(Session session) {
		List<String> missingPermissions = new ArrayList<String>(
				requiredPermissions);
		if (session != null && session.getPermissions() != null) {
			for (String permission : requiredPermissions) {
				if (session.getPermissions().contains(permission)) {
					missingPermissions.remove(permission);
				}
			}
		}
		return missingPermissions;
	}

	/**
	 * True only when every required permission is granted; a null session or permission list
	 * counts as none granted.
	 */
	private boolean hasRequiredPermissions(Session session) {
		if (session != null && session.getPermissions() != null) {
			for (String requiredPermission : requiredPermissions) {
				if (!session.getPermissions().contains(requiredPermission)) {
					return false;
				}
			}
			return true;
		} else
			return false;
	}

	/**
	 * Fetch user's facebook friends and store them in the database
	 */
	public void fetchFacebookFriends(Context context) {
		
		// Flagged contacts are cleared before the asynchronous request is sent, so the clearing
		// happens even if the request later fails.
		final CallHistoryDatabase db = new CallHistoryDatabase(context);
		
		db.clearFlaggedContacts();
		
		Session activeSession = Session.getActiveSession();

		(new Request(activeSession, "/me/friends", null, HttpMethod.GET,
				new Request.Callback() {
					public void onCompleted(Response response) {
						GraphObject go = response.getGraphObject();
						JSONArray friendsList = null;

						// A failed request or a response without a "data" property loads the list
						// from the database, which closes the progress dialog.
						if (go == null || go.getProperty("data") == null) {
							new ContactLoadTask().execute(new String[0]);
							return;
						}
						try {
							// Every friend is written with flag "1f", the flag queryContacts reads
							// first.
							friendsList = (JSONArray) go.getProperty("data");
							for (int i = 0; i < friendsList.length(); i++) {
								JSONObject jsonFriend = friendsList
										.optJSONObject(i);

								// A friend without an id or name throws JSONException and ends the
								// loop; the catch still loads the list, so friends inserted before
								// it appear.
								String id = jsonFriend.getString("id");
								String name = jsonFriend.getString("name");

								db.insertContact(name, id, "1f", "");
								
								
							}
							new ContactLoadTask().execute(new String[0]);
						} catch (JSONException e) {
							new ContactLoadTask().execute(new String[0]);
						}
					}
				})).executeAsync();
	}

	/**
	 * Appends "\n" + position + "\r" + name for each friend and lowercases the result. It runs
	 * only while searchIndexText is null, so it reflects the friends list present at the first
	 * text change after a load.
	 */
	private void buildSearchIndex() {

		char chString = '\n';
		String delim = new String(new char[] { chString });

		char chReturn = '\r';
		String delim2 = new String(new char[] { chReturn });

		// Example: friends "Ann" and "Bob" give "\n0\rann\n1\rbob", so every name is preceded by
		// its position between a newline and a carriage return.
		searchIndexText = "";
		int count = friends.size();
		for (int i = 0; i < count; i++) {
			String temp = friends.get(i).get("friendname").toString();
			searchIndexText += delim + i + delim2 + temp;
		}
		searchIndexText = searchIndexText.toLowerCase();
	}

	/**
	 * Finds each index entry whose name contains temp, reads the position written before that
	 * name, and returns the positions not yet in matchedIndexKeys, recording them there.
	 */
	private ArrayList<Integer> findFriendIndexes(String temp) {
		ArrayList<Integer> indexes = new ArrayList<Integer>();
		int n = -1;
		String searchText = searchIndexText;
		n = searchText.indexOf(temp);

		while (n > -1) {
			// The nearest newline before the hit and the carriage return before it bound the
			// position digits. Example: in "\n0\rann\n1\rdan", "an" is found at 3, start is 0 and
			// len is 2, so the digits read are "0".
			int start = searchText.lastIndexOf('\n', n);
			int len = searchText.lastIndexOf('\r', n + 1);
			if (start > -1 && len > -1) {
				start++;
				String s = searchText.substring(start, len);
				try {
					int value = Integer.parseInt(s);
					if (matchedIndexKeys.indexOf("$" + value + "$") == -1) {
						indexes.add(value);
						matchedIndexKeys += "$" + value + "$";
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The search restarts at the next entry's newline, so each entry yields at most one
			// hit; continuing the example, "\n1\rdan" gives position 1 and then no further
			// newline, which empties the text and ends the loop.
			n = searchText.indexOf('\n', n);
			if(n>-1){
				searchText = searchText.substring(n);
			}else{
				searchText = "";
			}
			n = searchText.indexOf(temp);
		}
		return indexes;
	}

	/**
	 * Builds letter strings one digit at a time: prefices holds the strings for the digits read so
	 * far and temp2 collects the next level. Only at the last digit are strings kept, and only
	 * those found anywhere in searchIndexText, which the TextWatcher builds before calling.
	 * Example: "23" produces 3 × 3 = 9 candidates.
	 */
	private ArrayList<String> expandKeypadPrefixes(String temp) {
		ArrayList<String> prefices = new ArrayList<String>();
		ArrayList<String> temp1 = new ArrayList<String>();
		ArrayList<String> temp2 = new ArrayList<String>();
		prefices.add("");

		int index = 0;
		while (index < temp.length()) {

			int count = prefices.size();
			for (int i = 0; i < count; i++) {
				String prefix = prefices.get(i);

				// Each character of temp must be a key of keypadLetters; the TextWatcher only
				// calls this for numeric-mode text free of 0 and 1.
				String suffix = keypadLetters.get(temp.charAt(index));
				int count2 = suffix.length();
				for (int j = 0; j < count2; j++) {
					String query = prefix + suffix.charAt(j);
					temp2.add(prefix + suffix.charAt(j));
					if (searchIndexText.indexOf(query) > -1
							&& index == temp.length() - 1) {
						temp1.add(prefix + suffix.charAt(j));
					}
				}
			}
			prefices = temp2;
			temp2 = new ArrayList<String>();
			index++;
		}
		return temp1;
	}

	/**
	 * AsyncTask to perfom SQLite query
	 * 
	 */
	public class ContactLoadTask extends AsyncTask {

		/**
		 * Runs on a worker thread; queryContacts refills friends there and its result is always
		 * null.
		 */
		protected Object doInBackground(Object[] params) {

			return queryContacts((String[]) params);
		}

		protected void onPostExecute(Object result) {

			onLoadFinished((String) result);
		}

		protected void onPreExecute() {

		}

		/**
		 * Fills friends with the "1f" rows, then a synthetic "+Invite" row, then the "0f" rows,
		 * each as a map of column name to string value; getView and the search read the
		 * "friendname" and "friendnumber" keys from these maps.
		 */
		protected String queryContacts(String... params) {
			friends.clear();
			Cursor c = contactsDb.getContacts("flag = '1f'");
			// On an empty cursor moveToFirst fails and isAfterLast is true, so the loop below adds
			// nothing.
			c.moveToFirst();

			if (c.getCount() == 0) {

			}

			while (!c.isAfterLast()) {
				String value;
				HashMap<String, Object> hm = new HashMap<String, Object>();
				for (int i = 0; i < c.getColumnCount(); i++) {
					value = c.getString(i).toString();
					hm.put(c.getColumnName(i), value);
				}
				friends.add(hm);
				c.moveToNext();
			}
			c.close();

			c = contactsDb.getContacts("flag = '0f'");
			c.moveToFirst();

			// The placeholder sits between the two groups; the exact name "+Invite" is what
			// onItemClick and getView test for.
			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("friendname", "+Invite");
			hm.put("friendnumber", "");
			hm.put("flag", "");
			friends.add(hm);

			while (!c.isAfterLast()) {
				String value;
				hm = new HashMap<String, Object>();
				for (int i = 0; i < c.getColumnCount(); i++) {
					value = c.getString(i).toString();
					hm.put(c.getColumnName(i), value);
				}
				friends.add(hm);
				c.moveToNext();
			}
			c.close();

			return null;
		}

		protected void onLoadFinished(String result) {
			if (progressDialog != null)
				progressDialog.dismiss();
			// The next keystroke builds the search index from the loaded friends.
			searchIndexText = null;
			
			// The list is refilled in place for the adapter; the current search text is not
			// reapplied, so every friend shows until the next edit.
			filteredFriends.clear();
			ArrayList<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>(
					friends);
			filteredFriends.addAll(temp);

			contactAdapter.notifyDataSetChanged();

		}
	};

	/**
	 * 
	 * ContactAdapter which maintains view holders for each contact row in
	 * the list
	 * 
	 */
	public class ContactAdapter extends ArrayAdapter<HashMap<String, Object>> {
		/**
		 * Stripes alternate by position parity: row 3 gives 3 % 2 = 1 and takes the second color,
		 * and "+Invite" rows override it.
		 */
		private int[] rowColors = new int[] { 0x30bfe8ff, 0x30ffffff };
		ContactViewHolder holder;

		Typeface mediumFont = Typeface.createFromAsset(
				FacebookContactsFragment.this.activity.getAssets(),
				"fonts/Roboto-Medium.ttf");
		Typeface regularFont = Typeface.createFromAsset(
				FacebookContactsFragment.this.activity.getAssets(),
				"fonts/Roboto-Regular.ttf");
		Typeface italicFont = Typeface.createFromAsset(
				FacebookContactsFragment.this.activity.getAssets(),
				"fonts/Roboto-Italic.ttf");

		ColorStateList foreColors = new ColorStateList(
				new int[][] { new int[0] }, new int[] { 0xff03aeda });

		TextAppearanceSpan highlightSpan;

		public ContactAdapter(Activity context, int textViewResourceId,
				ArrayList<HashMap<String, Object>> objects) {
			super(context, textViewResourceId, objects);
			// One bold, colored span is created here and reused for every highlighted name; the -1
			// size leaves the text size unchanged.
			this.highlightSpan = new TextAppearanceSpan(null, Typeface.BOLD,
					-1, foreColors, null);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled row through the holder in its tag, inflating and tagging a new one
		 * only when none is given; styles set below persist on a recycled row until a later call
		 * changes them.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;
			if (convertView == null) {
				row = layoutInflater.inflate(R.layout.rowlayoutcontact, null);
				// Initialize a view holder so as to hold rows
				holder = new ContactViewHolder();

				holder.nameView = (TextView) row.findViewById(R.id.label);
				holder.numberView = (TextView) row.findViewById(R.id.values);				
				holder.iconView = (ImageView) row.findViewById(R.id.icon);
				row.setTag(holder);
			} else {

				holder = (ContactViewHolder) convertView.getTag();
			}

			// Retrieve the view holder from the existing view
			ContactViewHolder holder = (ContactViewHolder) row.getTag();

			String name = filteredFriends.get(position).get("friendname")
					.toString();

			String temp = currentQuery;

			// Highlights the first case-insensitive occurrence of the query. Example: name "Dana"
			// and query "an" give index 1 and len 3, so "an" is drawn bold; a digit query only
			// highlights names containing those digits.
			int index = name.toLowerCase(Locale.US).indexOf(
					temp.toLowerCase(Locale.US));
			int len = index + temp.length();
			if (index != -1 && !temp.equals("")) {
				Spannable content = new SpannableString(name);

				content.setSpan(this.highlightSpan, index, len,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.nameView.setText(content);
			} else {
				holder.nameView.setText(name);
			}

			String value = filteredFriends.get(position).get("friendnumber")
					.toString();

			holder.numberView.setText(value);
			holder.numberView.setVisibility(View.INVISIBLE);
			int colorPos = position % rowColors.length;
			row.setBackgroundColor(rowColors[colorPos]);

			if (name.equals("+Invite")) {
				holder.iconView.setImageResource(R.drawable.icontrans);
				holder.nameView.setTypeface(mediumFont);
				holder.nameView.setGravity(Gravity.CENTER_HORIZONTAL);
				row.setBackgroundColor(0x30011551);
			} else if (name.equals("(none)")) {
				holder.iconView.setImageResource(R.drawable.icontrans);
				holder.nameView.setTypeface(italicFont);
				row.setClickable(true);
			} else {
				holder.nameView.setTypeface(regularFont);
				// A recycled "+Invite" row comes back centred.
				holder.nameView.setGravity(Gravity.TOP | Gravity.START);
				// The generic contact icon is set first, then the Graph picture for this
				// friendnumber loads over it with the shared imageOptions and imageListener.
				holder.iconView.setImageResource(R.drawable.contact);
				if(!name.equals("+Invite")){
					
					String url = "http://graph.facebook.com/"+value+"/picture?type=small";
					ImageLoader.getInstance().displayImage(
							url,
							holder.iconView, FacebookContactsFragment.imageOptions,
							FacebookContactsFragment.imageListener);
					
					// Regular rows are set non-clickable, undoing setClickable(true) left by a
					// recycled "(none)" row.
					row.setClickable(false);	
				}
			}

			return row;
		}

		/**
		 * Holder for the views of a contact row
		 * 
		 */
		private class ContactViewHolder {
			public TextView nameView;
			public TextView numberView;
			public ImageView iconView;
		}
	}

	/**
	 * Initialize Image Loader
	 * 
	 */
	public static void initImageLoader(Context context) {

		// Loads run below normal thread priority, memory keeps one size per image, disk files are
		// named by MD5 hash in a 50 × 1024 × 1024 = 52,428,800-byte cache, and LIFO order serves
		// the most recently requested images first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();

		ImageLoader.getInstance().init(config);
		// The contact drawable shows while loading, for empty URIs and on failure; images are
		// cached in memory and on disk and drawn with rounded corners of radius 30.
		FacebookContactsFragment.imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.contact).
				showImageForEmptyUri(R.drawable.contact)
				.showImageOnFail(R.drawable.contact).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(30)).build();

	}

	/**
	 * 
	 * Apply filters on EditText field used for search
	 * 
	 */
	private void applyInputFilters(int maxLen) {
		// Replaces the box's filters with a maxLen limit and the same digit-only filter as numeric
		// mode; the TextWatcher calls it with 13.
		InputFilter[] fArray = new InputFilter[2];
		fArray[0] = new LengthFilter(maxLen);
		InputFilter filter = new InputFilter() {

			public CharSequence filter(CharSequence source, int start,
					int end, Spanned dest, int dstart, int dend) {
				if (end > start) {
					char[] acceptedChars = new char[] { '0', '1', '2', '3',
							'4', '5', '6', '7', '8', '9', '+', '*', '#' };
					for (int index = start; index < end; ++index) {
						if (!new String(acceptedChars).contains(String
								.valueOf(source.charAt(index)))) {
							return "";
						}
					}
				}
				return null;
			}
		};
		fArray[1] = filter;
		this.searchEdit.setFilters(fArray);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in onCreateView so the observer stops receiving contact
		// changes once the view is gone.
		activity.getContentResolver().unregisterContentObserver(contactObserver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// uiLifecycleHelper exists only after initFacebookSession has run, so each lifecycle
		// forward is guarded against null.
		if (uiLifecycleHelper != null)
			this.uiLifecycleHelper.onDestroy();

	}

	@Override
	public void onPause() {
		super.onPause();

		if (uiLifecycleHelper != null)
			this.uiLifecycleHelper.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		contactsDb = new CallHistoryDatabase(activity);

		if (uiLifecycleHelper != null)
			uiLifecycleHelper.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (uiLifecycleHelper != null)
			this.uiLifecycleHelper.onStop();

		// Stopping closes the active Facebook session; a later fetch goes through
		// initFacebookSession, whose ensureActiveSession opens a new one.
		Session session = Session.getActiveSession();
		if (session != null)
			session.close();

	}

	/**
	 * 
	 * Image listener which applies a display effect to each loaded image the
	 * first time its URI is shown
	 * 
	 */
	public static class ImageDisplayListener extends SimpleImageLoadingListener {
		/**
		 * Shared by all rows through the static imageListener, this remembers each URI shown; it
		 * only grows, by one entry per distinct URI.
		 */
		final List<String> shownImageUris = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;

				boolean firstDisplay = !shownImageUris.contains(imageUri);
				if (firstDisplay) {
					// Only the first completed load of a URI fades in, over 5 ms; later loads of
					// it are shown without the effect.
					FadeInBitmapDisplayer.animate(imageView, 5);
					shownImageUris.add(imageUri);
				}
			}
		}
	}
}
