/*
 * Builds the dialer's tabbed pager once, at creation. It always adds the history and invite tabs,
 * and adds the contacts and Facebook tabs only when stored preferences allow them. Tabs and titles
 * are parallel lists filled in the same order, so one position names the same page in both, and
 * the adapter reads both by that position. With both optional tabs present the pages are history
 * 0, contacts 1, Facebook 2, invite 3; with neither, history 0 and invite 1.
 */
package com.dalvevio.freetalk;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialer: call history, phone contacts (once the mobile number is verified), Facebook friends
 * (once a Facebook user is stored) and invite tabs. A tab that picks a callee sets the result
 * with calleeId and calleeName and finishes.
 */
public class DialerActivity extends ItemClickListActivity {

	/**
	 * Assigned only when the contacts tab is built, so when that tab is hidden it keeps whatever
	 * an earlier onCreate stored, or null.
	 */
	public static ContactsFragment contactsFragment;
	// The Facebook friends tab.
	public static FacebookContactsFragment facebookContactsFragment;

	ViewPager viewPager;
	boolean isStopped = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialer);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final List<Fragment> tabs = new ArrayList<Fragment>();
		final List<String> titles = new ArrayList<String>();

		tabs.add(new CallHistoryFragment());
		titles.add(getString(R.string.tab_history));
		// The value must be exactly "Y". A missing key reads as "N", so a fresh install shows no
		// contacts tab.
		if (prefs.getString("mobileverified", "N").equals("Y")) {
			contactsFragment = new ContactsFragment();
			tabs.add(contactsFragment);
			titles.add(getString(R.string.tab_contacts));
		}
		// Any stored userName adds the tab, even an empty string; only a missing key leaves it
		// out.
		if (prefs.getString("userName", null) != null) {
			facebookContactsFragment = new FacebookContactsFragment();
			tabs.add(facebookContactsFragment);
			titles.add(getString(R.string.tab_facebook));
		}
		tabs.add(new InviteFragment());
		titles.add(getString(R.string.tab_invite));

		viewPager = (ViewPager) findViewById(R.id.pager);
		// The adapter captures both lists, so they must not change after this point or getCount
		// and getPageTitle could disagree with the pages.
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return tabs.get(position);
			}

			@Override
			public int getCount() {
				return tabs.size();
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return titles.get(position);
			}
		});

		SlidingTabLayout tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
		tabLayout.setDistributeEvenly(true);
		tabLayout.setSelectedIndicatorColors(0xFF03AEDA);
		tabLayout.setViewPager(viewPager);
	}
}
