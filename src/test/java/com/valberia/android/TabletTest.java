/*
 * The tab names come from the action-bar tab labels in order, so each list comparison also checks
 * tab order. The settings side pane is whatever fragment sits in settingsWrapper. Signing in
 * through the side pane is expected to grow the bar from two tabs to four, and signing out from it
 * to bring back the signed-out pair. Portrait settings hide the list and reach its entries through
 * a menu dialog.
 */
package com.valberia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The extra-large screen: action-bar tabs and the settings side pane. */
@RunWith(RobolectricTestRunner.class)
public class TabletTest extends AppTestCase {

	private List<String> tabNames() {
		ActionBar bar = tabs.getActionBar();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < bar.getTabCount(); i++) {
			names.add(bar.getTabAt(i).getText().toString());
		}
		return names;
	}

	private View sidePane() {
		return tabs.getSupportFragmentManager().findFragmentById(R.id.settingsWrapper).getView();
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabsFollowSigningInAndOutAndTheDemoSetting() throws Exception {
		start();
		assertEquals(Arrays.asList("Settings", "Demo cameras"), tabNames());
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, tabs.getActionBar().getNavigationMode());
		assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.settingsWrapper) instanceof AccountFragment);

		submit(sidePane(), EMAIL, PASSWORD);
		// The tabs are rebuilt after the sign-in reply arrives, so the test polls for four tabs
		// before checking them.
		waitFor("the tabs of a signed-in user", new Callable<Boolean>() {
			public Boolean call() {
				return tabNames().size() == 4;
			}
		});
		assertEquals(Arrays.asList("My cameras", "Recordings", "Settings", "Demo cameras"), tabNames());
		assertEquals(0, tabs.getActionBar().getSelectedNavigationIndex());

		// Even with demo cameras turned off, the signed-out bar is expected to keep its "Demo
		// cameras" tab.
		app().getUserStorageEditor().putBoolean("demoCameras", false).commit();
		tabs.getActionBar().setSelectedNavigationItem(2);
		settle();
		// On a signed-in user's settings pane the login button signs out, so the test waits until
		// isLoggedIn turns false.
		sidePane().findViewById(R.id.login).performClick();
		waitFor("the tabs of a signed-out user", new Callable<Boolean>() {
			public Boolean call() {
				return !app().isLoggedIn();
			}
		});
		assertEquals(Arrays.asList("Settings", "Demo cameras"), tabNames());
	}

	@Test
	@Config(qualifiers = "xlarge-port")
	public void portraitSettingsHideTheListAndOfferItsEntriesInTheMenu() throws Exception {
		start();
		assertEquals(View.GONE, shown(tabs).getView().findViewById(R.id.listWrapper).getVisibility());
		shadowOf(tabs).clickMenuItem(0);
		// Menu item 0 opens a dialog listing the hidden entries, and its item 1 is expected to put
		// a WebFragment in the side pane.
		shadowOf(latestAlert()).clickOnItem(1);
		settle();
		assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.settingsWrapper) instanceof WebFragment);
	}
}
