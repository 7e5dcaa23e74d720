package com.valberia.android.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.valberia.android.R;

import java.util.ArrayList;

/**
 * Common part of the phone and tablet tab managers: knows each tab's fragment class and puts the
 * selected tab's fragment into R.id.realtabcontent.
 */
public abstract class TabManager {
	private final FragmentActivity mActivity;
	private final ArrayList<String> mTags = new ArrayList<String>();
	private final ArrayList<Class<?>> mClasses = new ArrayList<Class<?>>();
	private final ArrayList<Bundle> mArgs = new ArrayList<Bundle>();
	private int mCurrentTab = -1;

	public TabManager(FragmentActivity activity) {
		mActivity = activity;
	}

	public FragmentActivity getActivity() {
		return mActivity;
	}

	public void addTab(String tag, Class<?> clss, Bundle args) {
		mTags.add(tag);
		mClasses.add(clss);
		mArgs.add(args);
	}

	/**
	 * Clears the fragments opened inside the previous tab, then shows a new fragment of the
	 * selected tab's class.
	 */
	public void tabChanged(String tag) {
		int tab = mTags.indexOf(tag);
		if (tab < 0) {
			return;
		}
		mCurrentTab = tab;
		FragmentManager fm = mActivity.getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		fm.beginTransaction()
				.replace(R.id.realtabcontent, Fragment.instantiate(mActivity, mClasses.get(tab).getName(), mArgs.get(tab)), tag)
				.commit();
	}

	public void setCurrentTab(int tab) {
		setTab(tab);
		mCurrentTab = tab;
	}

	public int getCurrentTab() {
		return mCurrentTab;
	}

	public abstract void setTab(int tab);

	public abstract void setFullScreen(boolean isFull);

	public abstract void updateTabs(boolean isLoggedIn, boolean isDemoCameras);

	public abstract void hideTab(int tab);

	public abstract void showTab(int tab);
}
