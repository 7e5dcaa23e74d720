/*
 * Host part: Robolectric's own TabHost and TabSpec shadows keep tabs in a list and never add
 * their indicator views to the TabWidget, as a device does. These empty shadows take their place
 * so the platform's own TabHost code runs. Registered in robolectric.properties.
 */
package com.valberia.android.stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class ShadowRealTabSpec {
	}
}
