/*
 * Shows the phone's contacts in a searchable list split into friends already on FreeTalk and all
 * other contacts, and returns the picked number and name to the hosting activity. importContacts
 * copies numbered contacts from the system contacts provider into CallHistoryDatabase.
 * ContactSyncTask sends the stored numbers to FriendsApi and marks each returned number with flag
 * "1", then starts ContactLoadTask, which reads both groups with header rows into list. list holds
 * every loaded row and temp holds the rows the adapter shows; each search keystroke rebuilds temp
 * by substring match and, in dial pad mode, by spelling the dialed digits as letters against a
 * dictionary string built from list.
 */
package com.dalvevio.freetalk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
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
import android.widget.Toast;

import com.dalvevio.freetalk.ApiModels.ContactNumbers;
import com.dalvevio.freetalk.friends.FriendsApi;
import com.dalvevio.freetalk.friends.model.FriendNumbers;
import com.dalvevio.freetalk.friends.model.FriendsQuery;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ContactsFragment extends Fragment implements View.OnClickListener {

	/**
	 * Shown before a load starts; only ContactLoadTask.onPostExecute dismisses it.
	 */
	private ProgressDialog pd;
	ContactAdapter adapter;
	EditText searchEt;

	/**
	 * Every loaded row, header rows included; contact rows are keyed by the database column names,
	 * and getView and the search read "friendname", "friendnumber" and "flag" from them.
	 */
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Rows currently on screen; the adapter is built on this list, so it is cleared and refilled
	 * in place and followed by notifyDataSetChanged. It is copied from list while list is still
	 * empty, so it starts empty.
	 */
	ArrayList<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>(list);
	private ListView lv;
	ArrayList<Integer> posmatch = new ArrayList<Integer>();
	LayoutInflater inflater;
	private String numberpicked;

	ImageButton keyimage = null;
	/**
	 * True while the search box is in dial pad mode (phone input, digit filter); the letter search
	 * in afterTextChanged only runs when this is true.
	 */
	private boolean switchfocus = false;
	/**
	 * Null until the first keystroke after a load builds it with createstring; ContactLoadTask and
	 * reloadContacts set it back to null.
	 */
	private String dictionary;
	private ContactChangeObserver contactObserver;
	/**
	 * "$i$" tokens for the list indexes already put into temp by the current search, so findnumber
	 * does not add the same row twice; afterTextChanged resets it on each keystroke.
	 */
	private String lstpref = "";
	// current search text, highlighted in the list rows
	private String text2 = "";
	Context appContext = null;
	FragmentActivity activity = null;
	/**
	 * Letters each dial key stands for; 0, 1, +, # and * map only to themselves, and
	 * possibledigits is only reached when the search holds none of those five.
	 */
	final static HashMap<Character, String> keypadmap = new HashMap<Character, String>()
	{{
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
	    }};
	View view = null;
	CallHistoryDatabase cdb = null;

	/**
	 * Draws rows by position from temp, the list it was constructed with; the name and number get
	 * the search text in bold, and the background depends on the row kind and its flag.
	 */
	public class ContactAdapter extends ArrayAdapter<HashMap<String, Object>> {

		ViewHolder currentHolder = null;
		Typeface font1;
		Typeface font2;
		Typeface font3;

		/**
		 * Backgrounds alternate by row position: even rows take the first colour, odd rows the
		 * second; colors2 replaces colors for rows flagged "1".
		 */
		private int[] colors = new int[] {0x30BFE8FF,0x30FFFFFF};
		private int[] colors2 = new int[] {0x3003AEDA,0x30BFE8FF};
		ColorStateList square_text = new ColorStateList(
				  new int[][]{
				    new int[]{}
				  },
				  new int[]{
				    0xFF03AEDA
				  }
				);

			/**
			 * One bold, coloured span reused to highlight the part of a name or number that
			 * matches the search text.
			 */
			TextAppearanceSpan tas = new TextAppearanceSpan(null, Typeface.BOLD, -1, square_text,null);

		public ContactAdapter(Activity act, int textViewResourceId,
				ArrayList<HashMap<String, Object>> objects) {

		    super(act, textViewResourceId, objects);

		    // Reads the outer activity field, so onCreateView must set activity before it builds
		    // the adapter.
		    font1 = Typeface.createFromAsset(activity.getAssets(),"fonts/Roboto-Medium.ttf");
		    font2 = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Regular.ttf");
		    font3 = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Italic.ttf");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			if(v == null){
				v = inflater.inflate(R.layout.rowlayoutcontact, null);
				currentHolder = new ViewHolder();
				currentHolder.label = (TextView)v.findViewById(R.id.label);
				currentHolder.valuestext = (TextView)v.findViewById(R.id.values);
	            currentHolder.icon = (ImageView) v.findViewById(R.id.icon);
	            currentHolder.icontiny = (ImageView) v.findViewById(R.id.tinyicon);
	               v.setTag(currentHolder);
			}

			else{
				currentHolder = (ViewHolder) v.getTag();
			}

			// Same holder as currentHolder, read back from the tag set when the row was inflated.
			ViewHolder holder = (ViewHolder) v.getTag();

		Object displayname = temp.get(position).get("friendname");
		Object number = temp.get(position).get("friendnumber");

		String tx = displayname.toString();
		String txt = text2;
		final String txt1 = tx.toLowerCase(Locale.US);
		final String  txt2 = txt.toLowerCase(Locale.US);
		// n is where the search text starts in the lower-cased name and n1 where it ends; for
		// "Anna Bell" and search "bel", n=5 and n1=8, so "Bel" is bold. An empty search gives n=0
		// and a zero-length span, so nothing shows bold.
		int n=txt1.indexOf(txt2);
		int  n1=txt.length()+n;

		  if(n!= -1)
	        {
	   Spannable sb = new SpannableString(tx);

	   sb.setSpan(tas, n, n1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

	   holder.label.setText(sb);
	        }
		else
		{
			holder.label.setText(tx);
	}

        String tx1 = number.toString();

    final String txt3 = tx1.toLowerCase(Locale.US);
    int  p=txt3.indexOf(txt2);
    int p1=txt.length()+p;
    // Unlike the name, the number is only highlighted for a non-empty search.
    if(p> -1 && !txt.equals("") )
        {
    	Spannable sb = new SpannableString(tx1);

    	sb.setSpan(tas, p, p1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    	holder.valuestext.setText(sb);
        }
	else
	            {
		holder.valuestext.setText(tx1);
	           }

    int colorPos = position % colors.length;

    v.setBackgroundColor(colors[colorPos]);

    // The two section headers get a dark background and the medium font, which replaces the
    // alternating colour set above.
    if(tx.equals("All Contacts")||tx.equals("Friends on FreeTalk"))
			{
		 holder.icon.setImageResource(R.drawable.icontrans);
				holder.label.setTypeface(font1);
				v.setBackgroundColor(0x30011551);
				v.setClickable(true);
			   }

	else if (tx.equals("(none)"))
			{
		holder.icon.setImageResource(R.drawable.icontrans);
		holder.label.setTypeface(font3);
		v.setClickable(true);
			   }

	else
		{
		holder.label.setTypeface(font2);
	holder.icon.setImageResource(R.drawable.contact);
	    v.setClickable(false);
		}

	    // friends already on FreeTalk get the small icon and their own row colours
	    if((temp.get(position).get("flag").toString().equals("1")))
	                 {
	                 holder.icontiny.setImageResource(R.drawable.icon);
	                 int colorPos1 = position % colors2.length;

	                 v.setBackgroundColor(colors2[colorPos1]);
	                 }
	            else
	                {
	                 holder.icontiny.setImageResource(R.drawable.icontrans);
	                }

		return v;

	}

	private class ViewHolder {
		public ImageView icon;
		public TextView label;
		public TextView valuestext;
		public ImageView icontiny;
	}

	}

// Reads the contact index stored between the '\n' and '\r' in front of each match.
private ArrayList<Integer> findnumber(String array) {

		// Each match of the word in the dictionary adds at most one list index, and an index is
		// added only once per keystroke across all words.
		ArrayList<Integer> fnd = new ArrayList<Integer>();
		String temparr = dictionary;
		int j=temparr.indexOf(array);

		while (j > -1)
	        {
	        	// n is the '\n' that opens the entry holding the match and m the '\r' after its
	        	// index. With dictionary "\n0\rfriends on freetalk\n1\rann" and word "ann", the
	        	// substring between them is "1", so list index 1 is returned.
	        	int n=temparr.lastIndexOf('\n', j);
	        	int m=temparr.lastIndexOf('\r', j+1);

	        	if(n>-1 && m>-1)
	        	{
	        	String name = temparr.substring(n+1, m);

	        	try
	        	{
					// Text that does not parse as a number is printed and the match is skipped.
					int numericValue = Integer.parseInt(name);

     	   // Rows already added by the substring pass or by an earlier word are skipped, because
     	   // their index is already in lstpref.
     	   if(lstpref.indexOf("$"+numericValue+"$")==-1)
     	   {
					fnd.add(Integer.valueOf(numericValue));
					lstpref=lstpref+"$"+numericValue+"$";
     	   }
        	}
        	catch(Exception e){

        		e.printStackTrace();

						}
	        	}
		// Dropping everything before the next '\n' makes the next search start at the following
		// entry, so one entry cannot match the same word twice.
		int nextLine=temparr.indexOf('\n', j);
		if(nextLine > -1)
		temparr=temparr.substring(nextLine);
		else
			temparr="";
		j=temparr.indexOf(array);
	        }

		return fnd;
	}

/**
 * Replaces the search box filters with a length limit and a filter that only lets through 0-9, +,
 * * and #. Returning "" drops the whole inserted text when any character is outside that set, and
 * returning null keeps the input as typed.
 */
private void setLimit(int maxChars) {

		InputFilter[] FilterArray1 = new InputFilter[2];
		FilterArray1[0] = new InputFilter.LengthFilter(maxChars);
		FilterArray1[1] = new InputFilter() {

			@Override
	        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

	            if(end > start) {

	            	char[] acceptedChars = new char[13];
	            	acceptedChars[0] = '0';
	            	acceptedChars[1] = '1';
	            	acceptedChars[2] = '2';
	            	acceptedChars[3] = '3';
	            	acceptedChars[4] = '4';
	            	acceptedChars[5] = '5';
	            	acceptedChars[6] = '6';
	            	acceptedChars[7] = '7';
	            	acceptedChars[8] = '8';
	            	acceptedChars[9] = '9';
	            	acceptedChars[10] = '+';
	            	acceptedChars[11] = '*';
	            	acceptedChars[12] = '#';

	            	for(int i=start; i<end; i++) {

	            		if (!new String(acceptedChars).contains(String.valueOf(source.charAt(i)))) {

	            			return "";
	            		}
	            	}
	            }
	            return null;
	        }
	    };
		 searchEt.setFilters(FilterArray1);
	}


/**
 * Runs only when the "contactchanged" preference is not "N"; its default is "Y", so the first call
 * imports. Each phone number of a contact that has a display name is stored as its own row under
 * that name, passing "0" as the third argument. The preference is set to "N" at the end, so later
 * calls do nothing until it changes.
 */
public static void importContacts(Context context) {

	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	String contactchanged = prefs.getString("contactchanged", "Y");

	if(!contactchanged.equals("N"))
	{

		final String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
		final String HAS_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;

		CallHistoryDatabase cdb = new CallHistoryDatabase (context);

		// clearContacts runs before any insert, and the rows read below are then written again.
		cdb.clearContacts();

		String filter = HAS_NUMBER + " =1 ";

		ContentResolver cr = context.getContentResolver();
		// Only contacts that have a phone number, sorted by display name.
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, filter,null, DISPLAY_NAME +" ASC");

		cur.moveToFirst();

		while ( cur.isAfterLast() == false ) {

			String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
			String name = cur.getString(cur.getColumnIndex(DISPLAY_NAME));

			if (name != null) {

				Cursor pnum = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID+
						" = "+id, null, null);

				// On a fresh cursor moveToNext lands on the first row, which moveToFirst then
				// keeps; that first number is inserted, and the loop below inserts the rest.
				if(pnum.moveToNext())
				{
					pnum.moveToFirst();

					String df = pnum.getString(pnum.getColumnIndex("data1"));

					if(df!= null)
					{
						// keep only dialable characters
						df=df.replaceAll("[^a-zA-Z0-9*#+]", "");
						// For example "+1 (555) 010-2000" is stored as "+15550102000"; letters
						// survive the cleaning too.
						cdb.insertContact(name, df, "0", "");

						while(pnum.moveToNext())
						{
							df = pnum.getString(pnum.getColumnIndex("data1"));
							if(df!=null)
							{
							df=df.replaceAll("[^a-zA-Z0-9*#+]", "");
							cdb.insertContact(name, df, "0", "");
							}
						}
					}
						      }
				pnum.close();
			}
			cur.moveToNext();

		}

		cur.close();
		cdb.close();

		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
		ed.putString("contactchanged", "N");
		// commit writes the preference before the method returns.
		ed.commit();

	}

}


/**
 * doInBackground makes sure the contacts are imported, sends their numbers to FriendsApi and
 * returns the response as a string. onPostExecute marks the returned numbers as friends and always
 * ends by starting ContactLoadTask, which fills the list and closes the progress dialog.
 */
public class ContactSyncTask extends AsyncTask<String, String, String> {

	private ArrayList<String> numbersfromphonebook;

	public ContactSyncTask() {

		numbersfromphonebook = new ArrayList<String>();

	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected String doInBackground(String... params) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		String contactchanged = prefs.getString("contactchanged", "Y");

		boolean newuser = false;

			// An import is needed when the database holds no contacts or the preference says the
			// phonebook changed; newuser is true only in the first case.
			if (cdb.getContactCount()==0 || contactchanged.equals("Y"))
			{
				if(cdb.getContactCount()==0)
					newuser = true;
				importContacts(appContext);
			}

			// Every number passed "0" at import, sent to the server as the user's phonebook.
			Cursor cur=  cdb.getNumbersByFlag("0");

			cur.moveToFirst();
			while (!cur.isAfterLast()) {

				String value = cur.getString(0).toString();
				numbersfromphonebook.add(value);
				cur.moveToNext();
			}

			cur.close();
			// The stored user id is sent as the user's own number.
			String userphoneNumber = prefs.getString("userId", null);

			// The account used for the credential is the e-mail saved under "userEmail".
			GoogleAccountCredential credential =
				    GoogleAccountCredential.usingAudience(
				        appContext,
				        "server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com");

				     String username = PreferenceManager.getDefaultSharedPreferences(appContext).getString("userEmail", null);
				    credential.setSelectedAccountName(username);

				 FriendsApi service =  new FriendsApi.FriendsApiBuilder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), credential).setGoogleClientRequestInitializer(new GoogleClientRequestInitializer() {

					 		@Override
			                 public void initialize(AbstractGoogleClientRequest<?> abstractGoogleClientRequest) {
			                     // Gzip is turned off for every request this client sends.
			                     abstractGoogleClientRequest.setDisableGZipContent(true);
			                 }
			             }).build();

				FriendsQuery fq = new FriendsQuery();
				fq.setIsNewUser(newuser);
				fq.setUserNumber(userphoneNumber);
				fq.setNumbers(numbersfromphonebook);
				 FriendNumbers retnumbers;

				 String returnfriends = null;
				 try {

					 // Synchronous network call, which is allowed here because doInBackground runs
					 // off the main thread; an IOException makes the task return null.
					 retnumbers = service.getFriends(fq).execute();

					 if(retnumbers != null)
					 {
						 // The model's toString text is parsed as JSON into ContactNumbers in
						 // onPostExecute.
						 returnfriends = retnumbers.toString();
					 }

				 } catch (IOException e) {
					 return returnfriends;
				 }

				 return returnfriends;

			}

	@Override
	protected void onPostExecute(String result) {

		// Only ContactLoadTask dismisses the progress dialog. An empty result, such as a network
		// error, loads the contacts as imported, with no friends marked.
		if(result == null || result == "")
		{
			new ContactLoadTask().execute();
		}
		else{
			Gson gson = new Gson();
			ContactNumbers cn = gson.fromJson(result, ContactNumbers.class);

			if(cn.numbersString == null)
			{
				new ContactLoadTask().execute();
	 }
			else{

		for ( int i=0; i < cn.numbersString.size(); i++){
		String s = cn.numbersString.get(i).toString();

		// Each number the server returns gets flag "1", which moves it into the friends group on
		// the next load.
		cdb.updateFlag(s, "1");

		}

		new ContactLoadTask().execute();

		}
		}
	}

}

/**
 * Rebuilds list from the database on a background thread and then shows all of it. The order is
 * the "Friends on FreeTalk" header, the rows with flag 1 or a "(none)" row when there are none,
 * the "All Contacts" header, then the rows with flag 0.
 */
public class ContactLoadTask extends AsyncTask<String, String, String> {

	public ContactLoadTask() {

	}

	@Override
	protected void onPreExecute() {

	}

@Override
protected String doInBackground(String... params) {

	    list.clear();

	Cursor cur2=  cdb.getContacts("flag = 1");

	cur2.moveToFirst();

	// Header rows store "" as number and flag, which getView and the row click both rely on to
	// treat them apart.
	HashMap<String, Object> map = new HashMap<String, Object>();
	map.put("friendname", "Friends on FreeTalk");
	map.put("friendnumber","");
	map.put("flag", "");
	list.add(map);

	if (cur2.getCount()==0)
	{
		HashMap<String, Object> map3 = new HashMap<String, Object>();
		map3.put("friendname", "(none)");
		map3.put("friendnumber","");
		map3.put("flag", "");
		list.add(map3);
	}
	while (cur2.isAfterLast() == false) {

		 HashMap<String, Object> tempmap = new HashMap<String, Object>();
		// Copies every column as a string under its column name.
		for(int x=0 ; x<cur2.getColumnCount(); x++)
		{
			String value = cur2.getString(x).toString();
			tempmap.put(cur2.getColumnName(x), value);
		}
		list.add(tempmap);
		cur2.moveToNext();
	}

	cur2.close();

 cur2 =  cdb.getContacts("flag = 0");

	cur2.moveToFirst();

	HashMap<String, Object> map2 = new HashMap<String, Object>();
	map2.put("friendname", "All Contacts");
	map2.put("friendnumber","");
	map2.put("flag", "");
	list.add(map2);
	while (cur2.isAfterLast() == false) {

		 HashMap<String, Object> tempmap = new HashMap<String, Object>();
		for(int x=0 ; x<cur2.getColumnCount(); x++)
		{
			String value = cur2.getString(x).toString();
			tempmap.put(cur2.getColumnName(x), value);
		}
		 list.add(tempmap);
		cur2.moveToNext();
	}

	cur2.close();

	return null;
        }

@Override
protected void onPostExecute(String result) {

	if (pd!=null)
		pd.dismiss();
	// The next keystroke builds the dictionary from the loaded list.
	dictionary = null;
	// temp is refilled with the whole list, so the full contact list shows after each load.
	temp.clear();
	temp.addAll(list);
	adapter.notifyDataSetChanged();

}
}


/**
 * With a null userId the result carries calleeId "syncwithphonebook"; otherwise it carries the
 * number and name and sets the phonebook fields of UserSession. The cast means the hosting
 * activity must be a DialerActivity. When the activity is nested in a parent, the result is set on
 * the parent.
 */
private void finishWithCallee(String pnumber, String name, String userId)
{
    ((DialerActivity) activity).isStopped = true;

    Intent returnVal = null;

    if (userId == null)
    {
        returnVal = new Intent();
        returnVal.putExtra("calleeId", "syncwithphonebook");
    }
    else if (pnumber != null && name != null)
    {
        returnVal = new Intent();
        returnVal.putExtra("calleeId", pnumber);
        returnVal.putExtra("calleeName", name);
        UserSession.accountType = "phonebook";
        UserSession.calleeDetails = null;
    }

    if (activity.getParent() == null)
    {
        activity.setResult(Activity.RESULT_OK, returnVal);
    }
    else
    {
        activity.getParent().setResult(Activity.RESULT_OK, returnVal);
    }

    activity.finish();
}


// Builds every letter combination of the dialed keys and keeps the full-length ones found in the dictionary.
private ArrayList<String> possibledigits(String number)
	    {

	        // No combination is pruned before the last key, so the work grows with the product of
	        // the letter counts; for "26" the second key yields 9 strings "am" to "co", and each
	        // found anywhere in the dictionary is kept.
	        ArrayList<String> combinations = new ArrayList<String>();
	        ArrayList<String> possibleCombinations = new ArrayList<String>();
	        ArrayList<String> tempStrings = new ArrayList<String>();
	        combinations.add("");

	        for (int i=0; i<number.length();i++)
	        {
	            char key = number.charAt(i);

	            for (String currentCombination : combinations)
	            {
	                // Every character must be a key of keypadmap, or get returns null;
	                // afterTextChanged only calls this for digits 2 to 9.
	                String arrayString = keypadmap.get(key);
	                for (int k=0; k<arrayString.length();k++)
	                {
	                	String currentCombination1 = currentCombination+arrayString.charAt(k);
	                    tempStrings.add(currentCombination+arrayString.charAt(k));
	                    // Only combinations of full length count, and the dictionary must already
	                    // be built.
	                    if(dictionary.indexOf(currentCombination1)>-1 && i== (number.length()-1) )
	                    {
	                    possibleCombinations.add(currentCombination+arrayString.charAt(k));
	                    }

	                }
	            }
	            combinations = tempStrings;
	            tempStrings =  new ArrayList<String>();
	        }
	        return possibleCombinations;
	    }

// Each entry of the dictionary is '\n' + list index + '\r' + lower-case name.
private void createstring(){

	char contactIdentifier = '\n';
	String charValue = new String(new char[] {contactIdentifier});

	char row = '\r';
	String rowval = new String(new char[] {row});
	dictionary = "";
	for(int i = 0; i<list.size(); i++)
	{
	  String name = list.get(i).get("friendname").toString();

	 dictionary = dictionary+charValue+i+rowval+name;
	}

	dictionary = dictionary.toLowerCase();

}
/**
 * Tapping the search box only leaves dial pad mode; the keyboard button switches between the two
 * modes.
 */
@Override
public void onClick(View v) {

    switch(v.getId())
    {
    case R.id.search_edt:
        switchToTextMode(v);
        break;
    case R.id.keyboardButton:
        toggleKeyboard(v);
        break;
    }

}

/**
 * Does nothing unless dial pad mode is on. Otherwise it returns to text input with a 20-character
 * limit, which also removes the digit-only filter.
 */
public void switchToTextMode(View v)
{
    boolean isChanged = false;
    if(switchfocus == true)
    {
        switchfocus = false;
        isChanged = true;
    }
    else
        isChanged = false;
    if(isChanged == true)
    {
        keyimage.setBackgroundResource(R.drawable.ic_numeric_dialpad);
        searchEt.setInputType(InputType.TYPE_CLASS_TEXT);

        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEt, InputMethodManager.SHOW_IMPLICIT);

        InputFilter[] FilterArray2 = new InputFilter[1];
        FilterArray2[0] = new InputFilter.LengthFilter(20);
        searchEt.setFilters(FilterArray2);
    }
}
/**
 * Flips between text mode (20 characters, any input) and dial pad mode (phone input, 10
 * characters, digit filter), then shows the soft keyboard in either case.
 */
public void toggleKeyboard(View v){

    if(switchfocus == true)
    {
        switchfocus = false;
        keyimage.setBackgroundResource(R.drawable.ic_numeric_dialpad);
        searchEt.setInputType(InputType.TYPE_CLASS_TEXT);
        InputFilter[] FilterArray2 = new InputFilter[1];
        FilterArray2[0] = new InputFilter.LengthFilter(20);
        searchEt.setFilters(FilterArray2);
    }
    else
    {
        switchfocus = true;

        keyimage.setBackgroundResource(R.drawable.ic_allchar_dialpad);
        searchEt.setInputType(InputType.TYPE_CLASS_PHONE);

            InputFilter[] FilterArray1 = new InputFilter[2];
            FilterArray1[0] = new InputFilter.LengthFilter(10);
            FilterArray1[1] = new InputFilter() {

                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                    if(end > start) {

                        char[] acceptedChars = new char[13];
                        acceptedChars[0] = '0';
                        acceptedChars[1] = '1';
                        acceptedChars[2] = '2';
                        acceptedChars[3] = '3';
                        acceptedChars[4] = '4';
                        acceptedChars[5] = '5';
                        acceptedChars[6] = '6';
                        acceptedChars[7] = '7';
                        acceptedChars[8] = '8';
                        acceptedChars[9] = '9';
                        acceptedChars[10] = '+';
                        acceptedChars[11] = '*';
                        acceptedChars[12] = '#';

                        for(int i=start; i<end; i++) {

                            if (!new String(acceptedChars).contains(String.valueOf(source.charAt(i)))) {

                                return "";
                            }
                        }
                    }
                    return null;
                }
            };
         searchEt.setFilters(FilterArray1);

    }
    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(searchEt, InputMethodManager.SHOW_IMPLICIT);

}


/**
 * Needs pd, so onCreateView must have run first. Clearing both lists and the dictionary empties
 * the screen until the sync and the following load finish.
 */
public void reloadContacts() {

	pd.setTitle("Loading Contacts");
	pd.setMessage("Please wait....");
	pd.show();

	temp.clear();
	list.clear();
	dictionary = null;
	new ContactSyncTask().execute();
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {

	view = inflater.inflate(R.layout.contacts, container, false);

	getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

	lv = (ListView) view.findViewById(android.R.id.list);
	 searchEt = (EditText)view.findViewById(R.id.search_edt);
	 searchEt.setOnClickListener(this);
	 	keyimage = (ImageButton)view.findViewById(R.id.keyboardButton);
	        keyimage.setOnClickListener(this);

	  activity = getActivity();
	appContext = activity.getApplicationContext();

cdb = new CallHistoryDatabase(activity);
	pd= new ProgressDialog(activity);

	// Rows are only loaded when list is empty, so a recreated view keeps rows already in memory.
	// An empty database needs a sync with the server; otherwise rows are loaded from the database
	// alone.
	if(list.size() == 0)
	{

	pd.setTitle("Loading contacts");
	  pd.setMessage("Please wait....");
	  pd.show();

	  if(cdb.getContactCount()==0)
	  {
		  new ContactSyncTask().execute();
	  }

	  else{
		     new ContactLoadTask().execute();
	  }

	}
    // getView inflates rows with this inflater, so it must be set before the list draws.
    this.inflater = inflater;
   adapter = new ContactAdapter(activity, R.layout.rowlayoutcontact, temp);

    lv.setFocusable(true);
    lv.setAdapter(adapter);

    lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

		@Override
        public void onItemClick(AdapterView<?> parent, View row, int position, long id) {

                // Number and name are read from the row's text views, not from temp.
                TextView textValues=(TextView) row.findViewById(R.id.values);

                String sbuf= textValues.getText().toString();
                numberpicked = sbuf;

                TextView textName=(TextView) row.findViewById(R.id.label);
                final String pdef = textName.getText().toString();

                // The two section headers do nothing when tapped.
                if ((!pdef.equals("All Contacts") && !pdef.equals("Friends on FreeTalk")))
                {
                    	String userId = PreferenceManager.getDefaultSharedPreferences(appContext).getString("userId", null);

                    	// Without a stored user id, finishWithCallee gets null and returns
                    	// "syncwithphonebook" instead of the number.
                    	if(userId!=null && !userId.equals(""))
                    	{
                    		// compare only the last ten digits with the user's own number
                    		if(numberpicked.length() > 10)

                    		numberpicked = numberpicked.substring(numberpicked.length()-10);

                    		if(userId.equals(numberpicked))

                    			Toast.makeText(appContext, "Looks like calling youself!", Toast.LENGTH_SHORT).show();

                    		else

                    			finishWithCallee(numberpicked,pdef,userId);
                    	}
                    	else
                    	{
                            finishWithCallee(numberpicked,pdef,null);
                    	}
                }

        }

        });

    // Each change of the text rebuilds temp from list; only afterTextChanged does any work.
    searchEt.addTextChangedListener(new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            lstpref="";
            String search = searchEt.getText().toString().toLowerCase();
            temp.clear();
            text2 = search;
            // The dictionary is built from list as it stands at the first keystroke after a load.
            if(dictionary==null)
            {
                createstring();
            }
            int size = list.size();
            for(int i=0; i<size; i++)
            {
                // This matches against the name and the number, and header rows take part too.
                String sval = (list.get(i).get("friendname") + " " + list.get(i).get("friendnumber")).toLowerCase();

                // Substring pass: search "an" matches the row string "ann 5550102000". Each hit
                // records its list index in lstpref.
                if ((search.length() <= sval.length()) && sval.indexOf(search) > -1)
                {
                    temp.add(list.get(i));
                    lstpref = lstpref+"$"+i+"$";
                }
            }

            // in dial pad mode only the first nine digits are matched against names
            if(switchfocus && search.length() >= 10)
                search = search.substring(0, 9);

            boolean checkIntegerFlag;
            // The letter search runs only for a non-empty search in dial pad mode that is all
            // digits with no 0, 1, *, # or +. Any other search in dial pad mode resets the box to
            // the 13-character digit filter.
            if(!search.equals("") && search.indexOf("0")<=-1 && search.indexOf("1")<=-1 && search.indexOf("*")<=-1
                    && search.indexOf("#")<=-1 && search.indexOf("+")<=-1)
            {
                checkIntegerFlag = switchfocus && search.matches("-?\\d+(\\.\\d+)?");
            }
            else
            {
                if(switchfocus)
                    setLimit(13);
                checkIntegerFlag = false;
            }

            if(checkIntegerFlag == true)
    {
        // Each letter word found in the dictionary adds its rows after the substring matches; "26"
        // finds "an" in "\n1\rann" and adds row 1 unless the substring pass already added it.
        ArrayList<String> words = possibledigits(search);

        for (int p=0; p<words.size(); p++)
        {
        	String word = words.get(p).toString();
            ArrayList<Integer> element = findnumber(word);
            int count = element.size();
            for(int j1=0; j1<count;j1++)
            {
            	int pos = element.get(j1);
            	temp.add(list.get(pos));
            }
        }

        }

            adapter.notifyDataSetChanged();

            }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
     }
});

    contactObserver = new ContactChangeObserver(activity);
    // Watches the system contacts and their descendant URIs while the view exists; onDestroyView
    // unregisters the same observer.
    activity.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactObserver);

    return view;

}


@Override
public void onResume() {
	super.onResume();

	// Gives the tasks and the search a new database helper each time the fragment resumes.
	cdb = new CallHistoryDatabase(activity);

	}

@Override
public void onDestroyView() {
	super.onDestroyView();
	activity.getContentResolver().unregisterContentObserver(contactObserver);
}

}
