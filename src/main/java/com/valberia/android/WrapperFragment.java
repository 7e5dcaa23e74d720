/*
 * Base fragment that gives subclasses the CameraManager application, a tablet check, and helpers
 * that swap fragments into a container through the support FragmentManager. The startFragment
 * overloads all end in one method, defaulting to the tab content container and to keeping the back
 * stack. getApp is null until onCreate has run.
 */
package com.valberia.android;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.lang.reflect.Method;

public class WrapperFragment extends Fragment {
	private CameraManager mApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (CameraManager) getActivity().getApplication();
	}

	public CameraManager getApp() {
		return mApp;
	}

	/**
	 * Returns false below Honeycomb, or if the reflective call fails, so such devices use phone
	 * layouts.
	 */
	public boolean isTabletDevice() {
		boolean out = false;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			Configuration config = getResources().getConfiguration();

			// isLayoutSizeAtLeast is called by reflection, for the extra-large screen layout size
			try {
				Method isLayoutSizeAtLeast = config.getClass().getMethod("isLayoutSizeAtLeast", int.class);
				out = (Boolean) isLayoutSizeAtLeast.invoke(config, Configuration.SCREENLAYOUT_SIZE_XLARGE);
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
		return out;
	}
	
	public void startFragment(Fragment newFragment) {
		startFragment(newFragment, R.id.realtabcontent, true);
	}

	public void startFragment(Fragment newFragment, boolean withBackStack) {
		startFragment(newFragment, R.id.realtabcontent, withBackStack);
	}

	public void startFragment(Fragment newFragment, int id) {
		startFragment(newFragment, id, true);
	}

	/**
	 * Replaces the container's content with newFragment. When withBackStack is false, everything
	 * from the first entry up is popped, yet the new transaction is still added. For example, with
	 * three entries the stack ends up with just this one, so back unwinds only it.
	 */
	public void startFragment(Fragment newFragment, int id, boolean withBackStack) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(id, newFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		if (!withBackStack && fm.getBackStackEntryCount() > 0) {
			FragmentManager.BackStackEntry bse = fm.getBackStackEntryAt(0);
			fm.popBackStack(bse.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		ft.addToBackStack(null);
		ft.commit();
	}

	public void finishFragment() {
		getActivity().getSupportFragmentManager().popBackStack();
	}
}
