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
}
