package com.dalvevio.freetalk;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public abstract class ItemClickListActivity extends android.support.v7.app.AppCompatActivity {

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			onListItemClick((ListView)parent, v, position, id);
		}
	};
	
	/**
	 * Hands taps on the screen's android.R.id.list to onListItemClick.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		View list = findViewById(android.R.id.list);
		if (list instanceof ListView)
			((ListView) list).setOnItemClickListener(itemClickListener);
	}

	/**
	 * This method will be called when an item in the list is selected.
	 * Subclasses should override.
	 *
	 * @param l The ListView where the click happened
	 * @param v The view that was clicked within the ListView
	 * @param position The position of the view in the list
	 * @param id The row id of the item that was clicked
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// no-op
	}

}
