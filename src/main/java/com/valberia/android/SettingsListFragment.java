/*
 * Shows the settings entries (account, general settings when logged in, about) as a list and,
 * through an options item, as a dialog, and opens the chosen screen with the startFragment
 * helpers. The entry list depends on login state, so positions are mapped to screens again at each
 * tap. On tablets the screen is split: the list is shown only in landscape, and the account screen
 * fills the side pane at each resume. While resumed, the fragment registers a back-press listener
 * with FragmentTabs so that leaving the app needs a confirmation, and it unregisters it in
 * onPause.
 */
package com.valberia.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class SettingsListFragment extends WrapperFragment {
	/**
	 * The options dialog built in onOptionsItemSelected, kept so a configuration change can
	 * dismiss it.
	 */
	private AlertDialog menu;
	/**
	 * Current labels shared by the list adapter and the options dialog; an index into it is what
	 * handleSettings receives.
	 */
	private String[] options;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		// Needed for onCreateOptionsMenu to be called, which adds the options item used in
		// portrait on tablets.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.settings_list, container, false);

		mList = (ListView) root.findViewById(R.id.listView);
		updateList();

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, final int pos, long id) {
				handleSettings(pos);
			}
		});

		// Applies the current orientation once at creation; it reads root, so it must run after
		// the layout is inflated.
		onConfigurationChanged(getResources().getConfiguration());
		return root;
	}

	/**
	 * Rebuilds the labels for the current login state: three entries when logged in, two when
	 * logged out, so "about" moves from index 2 to index 1.
	 */
	private void updateList() {
		if (getApp().isLoggedIn())
			options = new String[] { getString(R.string.account), getString(R.string.settings),
					getString(R.string.about_icammanager, getString(R.string.app_name)) };
		else
			options = new String[] { getString(R.string.account),
					getString(R.string.about_icammanager, getString(R.string.app_name)) };

		mList.setAdapter(new ArrayAdapter<String>(mContext, R.layout.list_item_settings, options) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when one is given; each row layout is itself the TextView.
				if (convertView == null)
					convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_settings, null);

				((TextView) convertView).setText(getItem(position));

				return convertView;
			}
		});
	}

	private ListView mList;
	private AccountFragment account;
	private FragmentActivity mContext;
	private View root;
	private static final String ABOUT_URL = "http://www.vendor.example/info/app/";
	/**
	 * Set by the quit dialog's "yes" so that the next back press is let through instead of asking
	 * again.
	 */
	private boolean exit = false;

	/**
	 * Maps a position in the current labels to a screen; on phones it opens in the tab content
	 * area, on tablets in the settings pane with the back stack cleared first.
	 */
	private void handleSettings(final int pos) {
		switch (pos) {
		case 0:
			startFragment(account = new AccountFragment(), !isTabletDevice() ? R.id.realtabcontent
					: R.id.settingsWrapper, !isTabletDevice());
			if (account != null) {
				account.setOnSignInOutListener(listener);
			}
			break;
		case 1:
			// Position 1 means settings only when logged in; logged out, the two-item list has
			// about at 1, so a tap there opens the about page.
			if (getApp().isLoggedIn()) {
				startFragment(new GeneralSettingsFragment(), !isTabletDevice() ? R.id.realtabcontent
						: R.id.settingsWrapper, !isTabletDevice() ? true : false);
			} else {
				startFragment(WebFragment.newInstance(ABOUT_URL), !isTabletDevice() ? R.id.realtabcontent
						: R.id.settingsWrapper, !isTabletDevice() ? true : false);
			}
			break;
		case 2:
			startFragment(WebFragment.newInstance(ABOUT_URL), !isTabletDevice() ? R.id.realtabcontent
					: R.id.settingsWrapper, !isTabletDevice() ? true : false);
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first back press asks for confirmation; the confirmed one is passed on to the activity
		((FragmentTabs) mContext).setBackpressedListener(new FragmentTabs.OnFragmetBackPress() {
			public boolean onBackPressed() {
				boolean out = true;
				// First press: shows the dialog and returns true; if showing it throws, returns
				// false instead.
				if (!exit) {
					try {
						AlertDialog alert = new AlertDialog.Builder(mContext).setMessage(R.string.are_you_sure_you_want_to_quit)
								.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										exit = true;
										// Re-enters this listener with exit set, which takes the
										// else branch below.
										getActivity().onBackPressed();
									}
								}).setNegativeButton(R.string.cancel, null).create();
						alert.show();
					} catch (Exception e) {
						out = false;
					}
				} else {
					exit = false;
					// With exactly one back-stack entry, pops it before letting the press through,
					// and the flag is reset so the next press asks again.
					if (getFragmentManager().getBackStackEntryCount() == 1) {
						getFragmentManager().popBackStack(getFragmentManager().getBackStackEntryAt(0).getId(),
								FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}
					out = false;
				}
				return out;
			}
		});

		// On phones, a logged-out user is sent to the account screen once, guarded by the
		// application's isAccountShowed flag.
		if (!isTabletDevice() && !getApp().isAccountShowed && !getApp().isLoggedIn()) {
			getApp().isAccountShowed = true;
			startFragment(account = new AccountFragment());
		}

		if (isTabletDevice())
			startFragment(account = new AccountFragment(), R.id.settingsWrapper, false);

		// Hooks sign-in and sign-out so the list gets the right number of entries afterwards.
		if (account != null) {
			account.setOnSignInOutListener(listener);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		((FragmentTabs) mContext).setBackpressedListener(null);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (isTabletDevice()) {
			// Portrait on a tablet hides the list and shows the options item instead; landscape
			// does the reverse.
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				root.findViewById(R.id.listWrapper).setVisibility(View.GONE);
				setMenuVisibility(true);
			} else {
				root.findViewById(R.id.listWrapper).setVisibility(View.VISIBLE);
				setMenuVisibility(false);
			}
		}
		if (menu != null && menu.isShowing()) {
			menu.dismiss();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Any selected item opens the settings dialog, because only this item is added here.
		MenuCompat.setShowAsAction(menu.add(0, 0, 0, "Options").setIcon(android.R.drawable.ic_menu_more), MenuItem.SHOW_AS_ACTION_IF_ROOM);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			// The dialog lists the same labels, so "which" maps through handleSettings like a list
			// position; a failure while showing is ignored and true is still returned.
			menu = new AlertDialog.Builder(mContext).setItems(options, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					handleSettings(which);
				}
			}).create();
			menu.show();
		} catch (Exception e) {
		}
		return true;
	}

	private AccountFragment.OnSignInOutListener listener = new AccountFragment.OnSignInOutListener() {
		public void onLoggedOut() {
			updateList();
		}

		public void onLoggedIn() {
			updateList();
		}
	};
}
