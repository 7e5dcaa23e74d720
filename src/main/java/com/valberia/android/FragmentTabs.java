/*
 * Main activity that hosts four tabs: my cameras, recordings, settings and demo cameras. Below
 * Honeycomb, or on a non-xlarge screen, it uses a TabHost driven by PhoneTabManger. Otherwise it
 * uses action-bar tabs driven by TabletTabManager. Either manager is registered with CameraManager
 * so fragments can reach it. The start tab is 0, or 2 when logged out, is forced to 0 by a push
 * intent, and is then overridden by saved state. It also provides the orientation lock that
 * CameraFragment lifts and restores, and forwards back presses to one registered listener.
 */
package com.valberia.android;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.valberia.android.model.ResponseObject;
import com.valberia.android.ui.PhoneTabManger;
import com.valberia.android.ui.TabManager;
import com.valberia.android.ui.TabletTabManager;
import com.valberia.android.utilities.ServerCall;
import com.welrozo.android.framework.utilities.Log;
import com.welrozo.android.framework.utilities.web.RestResponse;

import java.lang.reflect.Method;

public class FragmentTabs extends FragmentActivity {
	TabHost mTabHost;
	TabManager mTabManager;
	CameraManager app;
	private OnFragmetBackPress backpressedListener;
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (CameraManager)getApplication();
		int current_tabs = 0;
		
		// Index 2 is the third tab, settings, which is opened for a user who is not logged in.
		if(!app.isLoggedIn()) current_tabs = 2;
	
		String c2dmType = getIntent().getStringExtra("type");
		String cam_id = getIntent().getStringExtra("cam_id");
		// A push intent (one with a "type" extra) stores its camera id, preloads the caches and
		// forces the first tab.
		if(c2dmType!=null){
			Log.e("Cam ID tabs: "+ cam_id);
			current_tabs = 0;
			app.setC2DMcameraID(cam_id);
			app.init();
			
		}
		
		// Locks orientation before the content is set, so small screens open in portrait.
		limitOrientation();
		setContentView(R.layout.tabs);
		// Tags in tab order; the phone branch reuses them as view tags on each indicator.
		final String tabTags[] = {"tab1","tab2","tab3","tab4"};
		 
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !isTabletDevice()){
				mTabHost = (TabHost)findViewById(android.R.id.tabhost);
				mTabHost.setup();
				mTabManager = new PhoneTabManger(this, mTabHost);

				((PhoneTabManger)mTabManager).addTab(mTabHost.newTabSpec(tabTags[0]).setIndicator(
						createCustomTab(R.drawable.my_cameras, R.string.my_cameras)), CamerasFragment.class, CamerasFragment.getArguments("myCameras"));
				((PhoneTabManger)mTabManager).addTab(mTabHost.newTabSpec(tabTags[1]).setIndicator(
						createCustomTab(R.drawable.recordings, R.string.recordings)), CamerasFragment.class, CamerasFragment.getArguments("recordings"));
				((PhoneTabManger)mTabManager).addTab(mTabHost.newTabSpec(tabTags[2]).setIndicator(
						createCustomTab(R.drawable.settings, R.string.settings)), SettingsListFragment.class, null);
				((PhoneTabManger)mTabManager).addTab(mTabHost.newTabSpec(tabTags[3]).setIndicator(createCustomTab(R.drawable.demo_cameras,R.string.demo_cameras)),
				CamerasFragment.class, CamerasFragment.getArguments("demoCameras"));

				TabWidget tw = mTabHost.getTabWidget();
				final int max= tw.getChildCount();
				// Sets each indicator's tag and shrinks its label to 11sp. It expects the label as
				// child 1 of the indicator; if that cast fails, the exception is ignored and the
				// default size stays.
				for(int i =0; i< max; i++){
					tw.getChildAt(i).setTag(tabTags[i]);
					try {
						((TextView)(((ViewGroup)tw.getChildAt(i)).getChildAt(1))).setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
					} catch (Exception e) {
					}
				}
				
				((PhoneTabManger)mTabManager).updateTabClickListeners();
			}else{
				addTabActionBarInTablet();
			}

		// A recreated activity goes back to the tab it showed.
		if (savedInstanceState != null) current_tabs = savedInstanceState.getInt("tab", current_tabs);
		mTabManager.setCurrentTab(current_tabs); 
		app.setTabsManager(mTabManager);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void addTabActionBarInTablet() {
		
		// Tablet code
		ActionBar aBar = getActionBar();
		mTabManager = new TabletTabManager(this);
		((TabletTabManager)mTabManager).addTab(R.string.my_cameras, 
				aBar.newTab().setCustomView(createCustomTab(R.drawable.my_cameras, R.string.my_cameras)), CamerasFragment.class, 
				CamerasFragment.getArguments("myCameras"));
		((TabletTabManager)mTabManager).addTab(R.string.recordings, 
				aBar.newTab().setCustomView(createCustomTab(R.drawable.recordings, R.string.recordings)), CamerasFragment.class, 
				CamerasFragment.getArguments("recordings"));
		((TabletTabManager)mTabManager).addTab(R.string.settings, 
				aBar.newTab().setCustomView(createCustomTab(R.drawable.settings, R.string.settings)), SettingsListFragment.class, 
				null);
		((TabletTabManager)mTabManager).addTab(R.string.demo_cameras, 
				aBar.newTab().setCustomView(createCustomTab(R.drawable.demo_cameras, R.string.demo_cameras)), CamerasFragment.class, 
				CamerasFragment.getArguments("demoCameras"));
		// Tab navigation mode is what makes the added tabs appear on the action bar.
		aBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		aBar.setDisplayShowTitleEnabled(false);
		aBar.setBackgroundDrawable(getResources().getDrawable(R.color.color_action_bar));
		aBar.setDisplayUseLogoEnabled(true);
	}

	private boolean isTabletDevice(){
		boolean tablet = false;
		// Returns false below Honeycomb or when the reflective call throws; true only for screens
		// at least extra-large.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){ 
			// isLayoutSizeAtLeast is looked up by reflection; true for extra-large screens
			Configuration con = getResources().getConfiguration();
			try {
				Method isLayoutSizeAtLeast = con.getClass().getMethod("isLayoutSizeAtLeast", int.class);
				tablet = (Boolean) isLayoutSizeAtLeast.invoke(con, Configuration.SCREENLAYOUT_SIZE_XLARGE);
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
		return tablet;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The demo tab's visibility comes from the per-user "demoCameras" preference, which
		// defaults to true.
		app.getTabsManager().updateTabs(app.isLoggedIn(),app.getUserStorage().getBoolean("demoCameras",true));

		if(app.isLoggedIn()){
			// Reset before each check and set true only when the response has no error, so a
			// failed check leaves it false.
			app.isSessionRestored = false;
			// Check whether the stored session is still valid on the server
			new ServerCall(this, "api/account/", "getCurrentTime", app.getUserSessionKeys(), null)
			.setOnCompleteListener(new ServerCall.OnCompleteListener() {

				@Override
				public void onComplete(RestResponse response, ResponseObject parsedResponse) {
					if(!parsedResponse.isError()){
						app.isSessionRestored =true;
					}
				}
			})
			.execute();
		}
	}
	
	private View createCustomTab(int icon, int text){
		// Each tab uses a fixed 100-pixel single-line label that ends in an ellipsis; on tablets
		// the background is tinted with a multiply filter.
		View out = LayoutInflater.from(this).inflate(R.layout.tabs_bg, null);
		((ImageView)out.findViewById(R.id.tabsIcon)).setImageResource(icon);
		((TextView)out.findViewById(R.id.tabsText)).setText(text);
		((TextView)out.findViewById(R.id.tabsText)).setSingleLine();
		((TextView)out.findViewById(R.id.tabsText)).setEllipsize(TextUtils.TruncateAt.END);
		((TextView)out.findViewById(R.id.tabsText)).setWidth(100);
		if(isTabletDevice()){
			
			out.getBackground().setColorFilter(getResources().getColor(R.color.color_tab_tablet) , PorterDuff.Mode.MULTIPLY);
		}
		return out;
	}
	
	
	public void limitOrientation(){
		// The mask isolates the size bits of screenLayout. Example: a large screen is locked to
		// portrait; an extra-large screen keeps its current setting.
		final int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		//Only portrait orientation below extra-large screens
		if(screenSize!=Configuration.SCREENLAYOUT_SIZE_XLARGE){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
		}
	}
	
	/**Allow rotation
	 * 
	 */
	public void resetOrientationLimit(){
		// The sensor setting lets the device rotate freely; CameraFragment calls this on resume.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under "tab", which onCreate reads back to restore the same tab.
		outState.putInt("tab", mTabManager.getCurrentTab());
	}
	
	public interface OnFragmetBackPress {
		boolean onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// A listener returning true consumes the press; with no listener, or with false, the
		// default back handling runs.
		boolean isIntercepted = false;
		if(backpressedListener != null){
			isIntercepted = backpressedListener.onBackPressed();
		}
		if(!isIntercepted){
			super.onBackPressed();
		}
	}
	public OnFragmetBackPress getBackpressedListener() {
		return backpressedListener;
	}

	/**
	 * Only one listener is held; each call replaces the previous one.
	 */
	public void setBackpressedListener(OnFragmetBackPress backpressedListener) {
		this.backpressedListener = backpressedListener;
	}
	

}
