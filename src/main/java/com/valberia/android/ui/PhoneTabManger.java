/*
 * Drives a phone tab bar built on a TabHost and feeds every tab selection into the inherited
 * TabManager through tabChanged. Each tab is registered twice: by tag with the superclass, and
 * with the TabHost, where its content is only an empty placeholder view. Showing and hiding tabs
 * works by index on the TabWidget's child views. updateTabClickListeners must run after the tabs
 * are added, because it attaches listeners only to the children that exist at that moment.
 */
package com.valberia.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.valberia.android.CameraManager;

public class PhoneTabManger extends TabManager implements TabHost.OnTabChangeListener {

    private final TabHost mTabHost;

    public PhoneTabManger(FragmentActivity activity, TabHost tabHost) {
        super(activity);
        mTabHost = tabHost;
        // With this listener in place, every selection, including one made through setTab, reaches
        // tabChanged via onTabChanged.
        mTabHost.setOnTabChangedListener(this);
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
        // TabHost.addTab rejects a spec that has no content, so the placeholder has to be set
        // first.
        tabSpec.setContent(new DummyTabFactory(getActivity()));

        // Runs before the TabHost add because adding the first tab to the TabHost selects it and
        // fires onTabChanged with this tag.
        super.addTab(tabSpec.getTag(), clss, args);

        mTabHost.addTab(tabSpec);
    }

    public void updateTabClickListeners() {
        TabWidget tw = mTabHost.getTabWidget();//for tab onclick event
        int max = tw.getChildCount();
        for (int i = 0; i < max; i++) {
            final int tabPos = i;
            tw.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Tapping the tab that is already selected resets the application folder id to
                    // "0" and shows the tab's fragment again, at the root folder.
                    if (mTabHost.getCurrentTab() == tabPos){
                        ((CameraManager)getActivity().getApplication()).folderId = "0";
                        // Called directly because TabHost.setCurrentTab does nothing when the
                        // index is already current, so onTabChanged would not fire.
                        tabChanged(mTabHost.getCurrentTabTag());
                    }
                    mTabHost.setCurrentTab(tabPos);
                }
            });
        }
    }

    @Override
    public void setFullScreen(boolean isFull) {
        mTabHost.getTabWidget().setVisibility(isFull? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTab(int mCurrentTab) {
        mTabHost.setCurrentTab(mCurrentTab);
    }

    @Override
    public void onTabChanged(String tabId) {
        tabChanged(tabId);
    }

    @Override
    public void updateTabs(boolean isLoggedIn, boolean isDemoCameras) {
        // Tabs 0 and 1 follow the login state and tab 3 follows isDemoCameras; tab 2 is never
        // changed here.
        if (isLoggedIn) {
            showTab(0);
            showTab(1);
        } else {
            hideTab(0);
            hideTab(1);
        }

        if (isDemoCameras) {
            showTab(3);
        } else {
            hideTab(3);
        }
    }

    @Override
    public void hideTab(int tab) {
        // GONE drops the tab from the strip's layout, but the tab stays in the TabHost. An index
        // that has no child makes getChildAt return null.
        mTabHost.getTabWidget().getChildAt(tab).setVisibility(View.GONE);
    }

    @Override
    public void showTab(int tab) {
        mTabHost.getTabWidget().getChildAt(tab).setVisibility(View.VISIBLE);
    }

    /**
     * Supplies an empty placeholder view as the content of each tab.
     */
    static class DummyTabFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        public DummyTabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            // A zero minimum size keeps the placeholder from taking up space.
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }
}
