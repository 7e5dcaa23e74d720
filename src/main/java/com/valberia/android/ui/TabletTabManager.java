/*
 * Presents the tabs as platform ActionBar tabs on tablets. A tab's text doubles as the tag
 * registered with the superclass, and selecting a tab passes that text to tabChanged. Up to four
 * tabs and their custom views are kept in arrays, indexed by the order they were added, so hideTab
 * can remove the exact Tab object and showTab can put it back. Fullscreen hides the whole action
 * bar.
 */
package com.valberia.android.ui;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

public class TabletTabManager extends TabManager implements ActionBar.TabListener {
    /**
     * Slot i holds the i-th tab added; both arrays are sized for four tabs.
     */
    private ActionBar.Tab[] tabs = new ActionBar.Tab[4];
    private View[] customViews = new View[4];

    public TabletTabManager(FragmentActivity activity) {
        super(activity);
    }

    @Override
    public void setFullScreen(boolean isFull){
        if(isFull){
            getActivity().getActionBar().hide();
        }else {
            getActivity().getActionBar().show();
        }

    }

    public String getTabText(ActionBar.Tab tab){
        return tab.getText().toString();
    }

    @SuppressWarnings("deprecation")
    public void addTab(int title, ActionBar.Tab tab, Class<?> clss, Bundle args) {
        tab.setText(getActivity().getResources().getString(title));
        // The text has to be set first because it serves as the tag passed to the superclass.
        super.addTab(getTabText(tab), clss, args);

        // Adding the first tab to the ActionBar selects it and calls onTabSelected, so the tag
        // must already be registered.
        getActivity().getActionBar().addTab(tab.setTabListener(this));
        // getTabCount()-1 matches the add order only while no tab has been hidden, so every addTab
        // call must come before any hideTab.
        tabs[getActivity().getActionBar().getTabCount()-1] = tab;
        customViews[getActivity().getActionBar().getTabCount()-1] = tab.getCustomView();
    }

    @Override
    public void setTab(int mCurrentTab) {
        getActivity().getActionBar().setSelectedNavigationItem(mCurrentTab);
    }

    // implemented methods from ActionBar.TabListener
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The reselect and unselect callbacks are empty, so tapping the current tab does not call
        // tabChanged again.
        tabChanged(getTabText(tab));
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void updateTabs(boolean isLoggedIn, boolean isDemoCameras) {
        if (isLoggedIn){
            showTab(0);
            showTab(1);
        } else {
            hideTab(0);
            hideTab(1);
        }

        // Unlike the phone manager, tab 3 also shows when logged out. For example, logged out with
        // no demo cameras hides tabs 0 and 1 and shows tab 3.
        if (isDemoCameras || !isLoggedIn) {
            showTab(3);
        } else {
            hideTab(3);
        }
    }

    @Override
    public void hideTab(int tab) {
        ActionBar actionBar = getActivity().getActionBar();
        int tabCount = actionBar.getTabCount();
        // The stored index is compared with the current count. After tabs 0 and 1 are hidden, the
        // count is 2, so hideTab(3) then does nothing.
        if (tab < tabCount) {
            for(int i = 0; i<tabCount;i++){
                // A tab is removed only if its stored Tab object is currently in the bar, so
                // hiding it twice has no effect.
                if(actionBar.getTabAt(i).equals(tabs[tab])) {
                    actionBar.removeTab(tabs[tab]);
                    return;
                }
            }
        }
    }

    @Override
    public void showTab(int tab) {
        ActionBar actionBar = getActivity().getActionBar();
        int tabCount = actionBar.getTabCount();
        for(int i = 0; i<tabCount;i++) {
             // A tab already in the bar makes showTab return without doing anything.
             if(actionBar.getTabAt(i).equals(tabs[tab])) {
                 return;
            }
        }
        // The tab is reinserted at its stored index when the tab at that position is a different
        // one. For example, if the bar holds [2,3], showTab(0) inserts at 0 giving [0,2,3], and
        // showTab(1) then inserts at 1 giving [0,1,2,3].
        if (tab < actionBar.getTabCount() && !getTabText(tabs[tab]).equals(getTabText(actionBar.getTabAt(tab)))) {
            ((ViewGroup) customViews[tab].getParent()).removeAllViews();
            // The custom view saved at add time is reattached only after its old parent has been
            // emptied, since a view can have just one parent.
            tabs[tab].setCustomView(customViews[tab]);
            actionBar.addTab(tabs[tab], tab);
        } else if (tab >= actionBar.getTabCount() && tab < tabs.length) {
            ((ViewGroup) customViews[tab].getParent()).removeAllViews();
            // When the stored index is past the current end, the tab is appended instead. For
            // example, with [0,1,2] in the bar, showTab(3) adds it last.
            tabs[tab].setCustomView(customViews[tab]);
            actionBar.addTab(tabs[tab]);
        }
    }
}
