/*
 * These tests check which tabs the tab host shows and which fragment opens at start, signed out
 * and signed in. Signed out, only the settings tab (index 2) and the demo tab (index 3) are
 * visible, with the account screen open. Signed in, the first three tabs show, and the demo tab
 * follows the stored "demoCameras" flag. Tapping the current tab while inside a folder brings the
 * camera list back to its root.
 */
package com.valberia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartAndTabsTest extends AppTestCase {

	@Test
	public void signedOutStartLandsOnSettingsWithDemoTab() throws Exception {
		FragmentTabs tabs = start();
		TabWidget widget = tabs.mTabHost.getTabWidget();
		assertEquals(2, tabs.mTabHost.getCurrentTab());
		assertEquals(View.GONE, widget.getChildAt(0).getVisibility());
		assertEquals(View.GONE, widget.getChildAt(1).getVisibility());
		assertEquals(View.VISIBLE, widget.getChildAt(3).getVisibility());
		assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof AccountFragment);
	}

	@Test
	public void signedInShowsAllTabsAndTheDemoTabFollowsItsSetting() throws Exception {
		signIn();
		// The flag is stored before start so the demo tab is expected to be hidden from the first
		// layout.
		app().getUserStorageEditor().putBoolean("demoCameras", false).commit();
		FragmentTabs tabs = start();
		TabWidget widget = tabs.mTabHost.getTabWidget();
		assertEquals(0, tabs.mTabHost.getCurrentTab());
		assertEquals(View.VISIBLE, widget.getChildAt(0).getVisibility());
		assertEquals(View.VISIBLE, widget.getChildAt(1).getVisibility());
		assertEquals(View.VISIBLE, widget.getChildAt(2).getVisibility());
		assertEquals(View.GONE, widget.getChildAt(3).getVisibility());
		assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof CamerasFragment);

		// Tapping the current tab inside a folder shows the root folder again.
		waitForRows("Home", "Office", "Storage unit", "Driveway", "Garage");
		list().performItemClick(null, rows().indexOf("Home"), 0);
		waitForRows("Front door", "Garden");
		widget.getChildAt(0).performClick();
		// "0" is the root folder id, so the tap resets the folder before the root rows are listed
		// again.
		assertEquals("0", app().folderId);
		waitForRows("Home", "Office", "Storage unit", "Driveway", "Garage");
	}
}
