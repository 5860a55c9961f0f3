/*
 * Shows the call log in a list: a background task reads every row from CallHistoryDatabase into
 * the shared history list that backs CallHistoryAdapter, and each row map holds the log columns as
 * strings. An empty log yields one placeholder row whose callflag is empty, and the adapter draws
 * that row without icons. Tapping a real row opens a Call/Delete dialog. Delete removes the row
 * from the database and from history. Call sets UserSession fields and finishes the host activity
 * with the number and name as its result, so the host must be a DialerActivity.
 */
package com.dalvevio.freetalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CallHistoryFragment extends Fragment {

	/**
	 * Shared by the load task, the adapter and the click handler; list positions index straight
	 * into it, one map of column name to value per row.
	 */
	ArrayList<HashMap<String, Object>> history = new ArrayList<HashMap<String, Object>>();
	CallHistoryAdapter adapter;

	View rootView = null;
	Activity act = null;
	CallHistoryDatabase logDb = null;
	LayoutInflater inflater;
	private ListView listview;
	private ProgressDialog progressDialog; 
	private String callFlag;


	/**
	 * Puts calleeId and calleeName extras only when both values are non-null; otherwise the result
	 * carries a null intent. The account type comes from the callFlag field, which onItemClick
	 * sets before the dialog can call this.
	 */
	private void finishWithResult(String callerId, String callerName) {

		((DialerActivity)act).isStopped = true;

		UserSession.callHistoryId = "";

		Intent resultIntent = null;

		if (callerId != null && callerName!=null) {

			resultIntent = new Intent();
			resultIntent.putExtra("calleeId", callerId);
			resultIntent.putExtra("calleeName", callerName);


			if(callFlag.equals("fbdial") || callFlag.equals("fbreceived") || callFlag.equals("fbmissed")) {
				UserSession.accountType = "facebook";


			} else {
				UserSession.accountType = "phonebook";

			}

		}

		// The result goes on the parent when this activity is embedded in one, otherwise on the
		// activity itself.
		if (act.getParent() == null)
			act.setResult(Activity.RESULT_OK, resultIntent);
		else
			act.getParent().setResult(Activity.RESULT_OK, resultIntent);

		act.finish();			

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.callhistory, container, false);
		act  = getActivity();
		
		listview = (ListView) rootView.findViewById(android.R.id.list);
		progressDialog = new ProgressDialog(act);
		this.inflater = inflater;
		logDb = new CallHistoryDatabase(act);
		// Reloads when the log is empty, nothing is cached yet, or the cached size differs from
		// the database count; for example, 5 cached rows against 6 stored rows triggers a reload.
		long callCount = logDb.getCallHistoryCount();
		if (callCount == 0 || history.size() == 0  || history.size() !=  callCount) {
			history.clear();
			// onPostExecute runs later on the UI thread, after this method returns, so the adapter
			// created below already exists when the task calls notifyDataSetChanged. The String[]
			// is passed as the varargs array itself, which is why doInBackground can cast params
			// to String[].
			new LoadHistoryTask().execute(new String[0]);
		}
		adapter = new CallHistoryAdapter(act, R.layout.rowlayoutcallhistory, history);
		listview.setAdapter(adapter);
		listview.setClickable(true);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {

				TextView txt = (TextView) view.findViewById(R.id.historyLabel);
				String output = txt.getText().toString();

				// The placeholder row is recognised by its label text, so this string must match
				// the friendname that LoadHistoryTask gives the placeholder.
				if (!(output.equals("No call history found"))) {
					
					txt = (TextView) view.findViewById(R.id.historyNumber);
					
					// Kept in a field so that finishWithResult can choose the account type after
					// the dialog choice is made.
					callFlag = history.get(position).get("callflag").toString();
					String calleeNumber=txt.getText().toString();

					
					showCallOptions(output, history.get(position).get("_id").toString(), position, calleeNumber);
				}
			}
			private void showCallOptions(final String output,final String id, final int position, final String calleeNumber) {
				
				final CharSequence[] items = { "Call", "Delete"};
				AlertDialog.Builder builder = new AlertDialog.Builder(act);

				builder.setTitle(output);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {

						// Item indexes follow the items array: 0 is Call and 1 is Delete.
						if (item == 0) {
							finishWithResult(calleeNumber, output);
						}
						else if (item == 1) {
							// Deletes by the row's _id and then removes the same position from
							// history, so that the list and the database stay in step.
							logDb.deleteCallHistory(id);
							Toast.makeText(act, "deleted from logs", Toast.LENGTH_SHORT).show();
							history.remove(position);
							
							act.runOnUiThread(new Runnable() {
								public void run() {
									adapter.notifyDataSetChanged();
								}
							});

						}
					}
				});
				AlertDialog alert = builder.create();
				WindowManager.LayoutParams wmlp = alert.getWindow().getAttributes();
				wmlp.gravity = Gravity.CENTER;
				alert.getWindow().setAttributes(wmlp);
				alert.show();
			}

		});

		return rootView;

	}


	public void onResume(){
		super.onResume();

		// Opens a fresh CallHistoryDatabase on each resume, using the activity stored in
		// onCreateView.
		logDb = new CallHistoryDatabase(act);
	}
	
	/**
	 * Raw AsyncTask: loadHistory builds a new list in results off the UI thread, and showResults
	 * swaps it into history on the UI thread. The rows travel through the results field, not
	 * through the return value.
	 */
	public class LoadHistoryTask extends AsyncTask {
		ArrayList<HashMap<String, Object>> results = null;
		protected void onPreExecute() {
		}

		protected void showResults(String result) {
			history.clear();
			history.addAll(results);
			adapter.notifyDataSetChanged();
		}

		protected String loadHistory(String... args) {


			// A new list on each run, so the history list the adapter is displaying is untouched
			// until showResults runs.
			results = new ArrayList<HashMap<String, Object>>();
			Cursor mCursor = logDb.getCallHistory();
			mCursor.moveToFirst();
			results.clear();
			// Every column of every row is copied as a string and keyed by its SQL column name,
			// which gives the adapter the keys it reads: friendname, friendnumber, callflag,
			// callhistory and calltime.
			while (!mCursor.isAfterLast()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				for (int i = 0; i < mCursor.getColumnCount(); i++) {
					String columnValue = mCursor.getString(i).toString();
					map.put(mCursor.getColumnName(i), columnValue);
				}
				results.add(map);
				mCursor.moveToNext();
			}
			
			// Placeholder row shown when the log is empty
			if (results.size() == 0) {
				// Fills every key that the adapter and the click handler read, so their
				// get(...).toString() calls find a value; the empty callflag is what marks this
				// row.
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("friendname", "No call history found");
				map.put("_id", "");
				map.put("callflag", "");
				map.put("callhistory", "");
				map.put("calltime", "");
				map.put("friendnumber", "");
				results.add(map);
			}

			mCursor.close();
			return null;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadHistory((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {

			showResults((String) result);
		}

	}

	/**
	 * Binds history maps to row views and reuses inflated rows through a ViewHolder stored as the
	 * view's tag. The fonts are loaded from assets when the adapter is constructed.
	 */
	public class CallHistoryAdapter extends ArrayAdapter<HashMap<String, Object>> {

		private class ViewHolder {
			public TextView label;
			public ImageView icon;
			public TextView number;
			public ImageView responseIcon;
			public TextView values;	
			public TextView callTime;
			public ImageView durationImage;
		}

		/**
		 * Reassigned on each getView call, so setDate and setCallIcon always act on the row
		 * currently being bound.
		 */
		ViewHolder holder;
		private int[] evenRowColors = {0x3003AEDA, 0x30BFE8FF};
		private int[] oddRowColors = {0x30BFE8FF, 0x30FFFFFF};

		Typeface mediumFont = Typeface.createFromAsset(act.getAssets(), "fonts/Roboto-Medium.ttf");
		Typeface regularFont = Typeface.createFromAsset(act.getAssets(), "fonts/Roboto-Regular.ttf");
		Typeface italicFont = Typeface.createFromAsset(act.getAssets(), "fonts/Roboto-Italic.ttf");

		public CallHistoryAdapter(Activity act, int textViewResourceId, ArrayList<HashMap<String, Object>> list) {
			super(act, textViewResourceId, list);			
		}	


		private void setDate(String date) {
			String formattedDate = formatDate(date);
			holder.callTime.setText(formattedDate);
		}	


		// Shows only the time for calls made today, otherwise the date
		private String formatDate(String date) {

			SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			String currentDate = df.format(new Date()).toString();
			Date historyDate = null;
			try {
				historyDate = dt.parse(date);
			} catch (ParseException e) {

			}			
			String formatedDate = df.format(historyDate).toString();
			if (currentDate.equals(formatedDate)) {
				// The stored value starts with yyyy-MM-dd, and parse reads only that prefix. When
				// it is today, the last 8 characters (HH:mm:ss) go through formatTime and the
				// space is dropped; for example, 14:05:09 becomes 02:05PM in an English locale.
				// Any other day comes back as dd/MM/yyyy.
				String time1 = date.substring(date.length() - 8, date.length());
				String timeNew = formatTime(time1);
				return timeNew.replace(" ", "");
			} else {
				return formatedDate;
			}
		}


		/**
		 * Maps the six known call flags to direction icons; any other flag leaves the icon as it
		 * already is.
		 */
		private void setCallIcon(String callFlag) {


			if (callFlag.equals("dial"))
			{holder.responseIcon.setImageResource(R.drawable.outgoing);
			}
			else if (callFlag.equals("missed")){				
				holder.responseIcon.setImageResource(R.drawable.missed);
			}
			else if (callFlag.equals("received")) {		
				holder.responseIcon.setImageResource(R.drawable.incoming);
			}
			else if (callFlag.equals("fbdial")) {
				holder.responseIcon.setImageResource(R.drawable.outgoingfb);
			}
			else if (callFlag.equals("fbmissed")){				
				holder.responseIcon.setImageResource(R.drawable.missedfb);
			}
			else if (callFlag.equals("fbreceived")) {		
				holder.responseIcon.setImageResource(R.drawable.incomingfb);
			}
		}

		/**
		 * Turns a 24-hour HH:mm:ss time into 12-hour hh:mm followed by the AM/PM marker.
		 */
		public String formatTime(String timeFormat) {

			SimpleDateFormat displayFormat = new SimpleDateFormat("hh:mm a");
			SimpleDateFormat parseFormat = new SimpleDateFormat("HH:mm:ss");
			Date date = null;
			try {
				date = parseFormat.parse(timeFormat);
			} catch (ParseException e) {

			}

			return displayFormat.format(date);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// The row is inflated and its views are looked up only when no recycled view is
			// supplied.
			if (v == null) {				
				v = inflater.inflate(R.layout.rowlayoutcallhistory, null);
				holder = new ViewHolder();
				holder.icon=(ImageView)v.findViewById(R.id.historyIcon);	
				holder.label=(TextView)v.findViewById(R.id.historyLabel);
				holder.number=(TextView)v.findViewById(R.id.historyNumber);
				holder.responseIcon=(ImageView)v.findViewById(R.id.historyResponseIcon);	
				holder.values=(TextView)v.findViewById(R.id.historyValues);
				holder.callTime=(TextView)v.findViewById(R.id.historyCallTime);			
				holder.durationImage=(ImageView)v.findViewById(R.id.historyDurationImage);			

						

				v.setTag(holder);
			}
			else {
				holder = (ViewHolder)v.getTag();
			}	


			// Alternates through oddRowColors by position: rows 0, 2, 4 get the first colour and
			// rows 1, 3, 5 get the second.
			int colorPos = position % oddRowColors.length;
			v.setBackgroundColor(oddRowColors[colorPos]);

			holder = (ViewHolder)v.getTag();

			holder.icon.setImageResource(R.drawable.contact);			
			String name = history.get(position).get("friendname").toString();
			holder.label.setText(name);			

			// An empty callflag marks the placeholder row. Only the icon and the duration image
			// are hidden, and the number, values and time fields are left as they are.
			if (history.get(position).get("callflag").toString().equals("")) {
				holder.icon.setVisibility(View.INVISIBLE);
				holder.durationImage.setVisibility(View.INVISIBLE);
				v.setClickable(false);
			} else{
				String callerId = history.get(position).get("friendnumber").toString();
				holder.number.setText(callerId);
				String callflag = history.get(position).get("callflag").toString();
				setCallIcon(callflag);
				
				// Any flag containing "fb" hides the number and loads a profile picture instead.
				// FacebookContactsFragment supplies the image loader setup, options and listener.
				if(callflag.indexOf("fb") > -1) {										
					holder.number.setVisibility(View.INVISIBLE);
					// For these rows the number field holds the account id, and it is used to
					// build a small profile-picture URL.
					String facebookUrl = "http://graph.facebook.com/" + callerId + "/picture?type=small";
					// The shared image loader is set up the first time it is needed.
					if(ImageLoader.getInstance().isInited() == false) {
						FacebookContactsFragment.initImageLoader(getActivity()); 
					}
					ImageLoader.getInstance().displayImage(facebookUrl, holder.icon, FacebookContactsFragment.imageOptions, FacebookContactsFragment.imageListener);
				} else {
					// Made visible again because a recycled row may still have the number hidden.
					holder.number.setVisibility(View.VISIBLE);
				}
				

				String callhistoryvalue = history.get(position).get("callhistory").toString();
				holder.values.setText(callhistoryvalue);	
				String callhistovalue = history.get(position).get("calltime").toString();
				// calltime holds the stored timestamp, which setDate shortens to a time or a date.
				setDate(callhistovalue);
			}

			return v;

		}
	}

}
