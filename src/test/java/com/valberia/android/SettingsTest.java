/*
 * These tests cover the settings tab's list, signed out and signed in: its entries, the quit
 * prompt on back, and the second entry, which opens a web page when signed out and the general
 * settings when signed in. The general settings screen writes each choice to user storage straight
 * away. Turning demo cameras off hides the fourth tab at once. Turning on motion notifications is
 * refused with an upgrade prompt whose positive button starts a view intent for the upgrade URL.
 */
package com.valberia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestCase {

	@Test
	public void signedOutListOffersAccountAndAboutAndBackAsksBeforeQuitting() throws Exception {
		FragmentTabs tabs = start();
		// Signed out, the account screen opens over the list once; back shows the list.
		tabs.onBackPressed();
		settle();
		ListView list = settingsList(tabs);
		// Signed out, the list holds two entries with the account first, so item 1 is the entry
		// checked further down.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(string(R.string.account), list.getAdapter().getItem(0));

		tabs.onBackPressed();
		assertEquals(string(R.string.are_you_sure_you_want_to_quit), alertMessage());
		// A back press on the list only asks for confirmation, so the activity must not be
		// finishing yet.
		assertFalse(tabs.isFinishing());

		latestAlert().dismiss();
		list.performItemClick(null, 1, 0);
		settle();
		assertTrue(shown(tabs) instanceof WebFragment);
		WebView web = (WebView) shown(tabs).getView().findViewById(R.id.webView);
		assertEquals("http://www.vendor.example/info/app/", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void signedInListAddsGeneralSettings() throws Exception {
		signIn();
		FragmentTabs tabs = start();
		// Tab 2 holds the settings list; a signed-in start lands on tab 0 instead.
		tabs.mTabHost.setCurrentTab(2);
		settle();
		ListView list = settingsList(tabs);
		// Signed in, a third entry appears, and item 1 is then the general settings rather than
		// the web page.
		assertEquals(3, list.getAdapter().getCount());
		list.performItemClick(null, 1, 0);
		settle();
		assertTrue(shown(tabs) instanceof GeneralSettingsFragment);
	}

	@Test
	public void generalSettingsStoreChoicesAndKeepNotificationsBehindTheUpgrade() throws Exception {
		signIn();
		FragmentTabs tabs = start();
		tabs.mTabHost.setCurrentTab(2);
		settle();
		settingsList(tabs).performItemClick(null, 1, 0);
		settle();
		View root = shown(tabs).getView();

		root.findViewById(R.id.radio1).performClick();
		// The default of true makes this assert fail unless clicking radio1 actually stored false.
		assertFalse(app().getUserStorage().getBoolean("bandwidth", true));
		CheckBox demo = (CheckBox) root.findViewById(R.id.demoCameras);
		assertTrue(demo.isChecked());
		demo.performClick();
		assertFalse(app().getUserStorage().getBoolean("demoCameras", true));
		// Tab 3 is the demo tab, and it is expected to be gone as soon as the box is unchecked,
		// with no restart.
		assertEquals(View.GONE, tabs.mTabHost.getTabWidget().getChildAt(3).getVisibility());

		CheckBox motion = (CheckBox) root.findViewById(R.id.motionDetectionNotifications);
		motion.performClick();
		// The box is expected to fall back to unchecked, since the option stays locked until the
		// upgrade.
		assertFalse(motion.isChecked());
		AlertDialog upgrade = latestAlert();
		assertEquals(string(R.string.only_for_paid_version_would_you_like_to_upgrade), alertMessage());
		upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		Intent buy = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		assertEquals(string(R.string.upgrade_url), buy.getDataString());
	}
}
