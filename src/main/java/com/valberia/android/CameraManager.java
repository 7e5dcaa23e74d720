/*
 * Application object that serves as the app-wide store for the signed-in user, camera lists,
 * multiview layouts and notification settings. It holds them in memory and mirrors them to
 * serialized files in the files directory. Per-user files are named with the user id and "_" as a
 * prefix; demo files have no prefix and are shared by every user. Getters deserialize lazily on
 * first access, and setters write the file before replacing the field. logout clears only the
 * in-memory copies. Preferences are split between a "commons" store, which holds the current user
 * id and credentials, and a store named after that user id.
 */
package com.valberia.android;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.valberia.android.model.CameraItem;
import com.valberia.android.model.CamerasFeedItem;
import com.valberia.android.model.MultiView;
import com.valberia.android.model.ResponseObject;
import com.valberia.android.model.User;
import com.valberia.android.ui.TabManager;
import com.valberia.android.utilities.ServerCall;
import com.welrozo.android.framework.utilities.Log;
import com.welrozo.android.framework.utilities.Utils;
import com.welrozo.android.framework.utilities.XMLObject;
import com.welrozo.android.framework.utilities.web.RestResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class CameraManager extends Application {
	/**
	 * Per-user file names join the user id, "_" and this constant; for user id "42" the result is
	 * "42_cameras_list.obj".
	 */
	public static final String CAMERAS_OBJ_FILE = "cameras_list.obj";
	public static final String USER_OBJ_FILE = "user.obj";
	public static final String SETTINGS_OBJ_FILE = "settings.obj";
	private static final String MULTIVIEW_OBJ_FILE = "my_cameras_multiview.obj";
	private static final String DEMO_MULTIVIEW_OBJ_FILE = "demo_cameras_multiview.obj";
	private static final String DEMO_CAMERAS_OBJ_FILE = "demo_cameras_list.obj";
	private static final String COMMONS = "commons";
	private static final String CURRENT_USER = "current_user";
	
	private User user;
	private volatile ArrayList<CamerasFeedItem> cameras;
	private volatile ArrayList<CamerasFeedItem> demo_cameras;
	private MultiView multiview;
	private MultiView demo_multiview;
	private XMLObject settings;
	private TabManager tabsManager;
	
	public long timeUpdateGetCameraTreeSnapShots;
	private String c2dm_cameraID = null;
	public boolean isAccountShowed = false;
	public boolean isSessionRestored = false;
	public String folderId = "0";
	
	/***
	 * Returns TRUE if the active network is Wi-Fi, FALSE otherwise or when there is no active network
	 */
	public boolean isHighBandWidth() {
		boolean highBandWidth;
		ConnectivityManager CM = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo NI = CM.getActiveNetworkInfo();

		if (NI != null){
			highBandWidth = NI.getType() == ConnectivityManager.TYPE_WIFI;	
		}else{
			highBandWidth = false;
		}
		
		return highBandWidth;
	}
	
	public SharedPreferences getCommonStorage(){
		return getSharedPreferences(COMMONS, MODE_PRIVATE);
	}
	
	public SharedPreferences.Editor getCommonStorageEditor(){
		return getCommonStorage().edit();
	}
	
	public SharedPreferences getUserStorage(){
		// The current-user key falls back to "commons", so with no user set this is the same store
		// as getCommonStorage.
		String storageName = getCommonStorage().getString(CURRENT_USER, COMMONS);
		return getSharedPreferences(storageName, MODE_PRIVATE);
	}
	
	public SharedPreferences.Editor getUserStorageEditor(){
		return getUserStorage().edit();
	}
	
	public void showUpgradeDialog(final Context context){
		try {
			// Any exception from building or showing the dialog is caught and ignored.
			new AlertDialog.Builder(context)
			.setMessage(R.string.only_for_paid_version_would_you_like_to_upgrade)
			.setPositiveButton(R.string.buy,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Buy opens the upgrade URL through the caller's context, not the
							// application context.
							context.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse(CameraManager.this.getString(R.string.upgrade_url))));
						}
					}).setNegativeButton(R.string.cancel, null).create().show();
		} catch (Exception e) {
		}

	}
	
	public boolean isLoggedIn(){
		// getUser is called to load a serialized user from disk before the check.
		getUser();
		return user != null && user.isLoggedIn();
	}
	
	public User getUser(){
		if(user == null){
			// Reads the file only while the field is null; a null result means the next call reads
			// the file again.
			user = (User)Utils.deserializeObject(new File(getFilesDir(), USER_OBJ_FILE));
		}
		return user;
	}
	
	public void setUser(User user){
		// A logged-in user switches the current-user key to their id; a logged-out or null user
		// resets it to "commons". getUserStorage reads this key.
		String user_id = COMMONS;
		
		if(user != null && user.isLoggedIn()){
			user_id = user.getUserId();
		}
		
		getCommonStorageEditor().putString(CURRENT_USER, user_id).commit();
		// The user is written to disk even when null, replacing any earlier file.
		Utils.serializeObject(user, new File(getFilesDir(), CameraManager.USER_OBJ_FILE));
		this.user = user;
	}

	public boolean isUserCredentialsAvailable(){
		HashMap<String, String> userCredential = getUserCredentials();
		String email = userCredential.get("email");
		String password = userCredential.get("password");
		return email != null && !email.equals("") && password != null && !password.equals("");
	}
	
	public HashMap<String, String> getUserCredentials(){
		HashMap<String, String> output = new HashMap<String, String>();
		SharedPreferences storage = getCommonStorage();
		// Credentials live in the common store, so they do not change when getUserStorage switches
		// to another user's store.
		String email = storage.getString("currentEmail", "");
		String password = storage.getString("currentPassword", "");
		output.put("email", email);
		output.put("password", password);
		return output;
	}
	
	public HashMap<String, String> getUserSessionKeys(){
		HashMap<String, String> output = new HashMap<String, String>();
		String userId = "";
		String sessionId = "";
		// Both keys are always present; when logged out their values are empty strings.
		if (isLoggedIn()){
			userId = getUser().getUserId();
			sessionId = getUser().getSessionId(); 
		}
		output.put("user_id", userId);
		output.put("session_id", sessionId);
		return output;
	}

	/**
	 * Warms every cache from disk in one call; the multiview getters also create empty objects
	 * when nothing is stored.
	 */
	public void init(){
		getCameras();
		getDemoCameras();
		getMultiview();
		getDemoMultiview();
	}
	public ArrayList<CamerasFeedItem> getCameras(){
		// Returns null when there is no user or nothing is stored. setUser does not reset this
		// cache; logout or setCameras does.
		if(cameras==null){
			User user = getUser();
			if(user!=null){
				cameras = (ArrayList<CamerasFeedItem>)Utils.deserializeObject(new File(getFilesDir(), user.getUserId() + "_" + CAMERAS_OBJ_FILE));
			}
		}
		return cameras;
	}

	public void setDemoCameras(ArrayList<CamerasFeedItem> cameras){
		// The demo list is shared by all users: it is written without a user prefix.
		Utils.serializeObject(cameras, new File(getFilesDir(), DEMO_CAMERAS_OBJ_FILE));
		demo_cameras = cameras;
	}

	public ArrayList<CamerasFeedItem> getDemoCameras(){
		if(demo_cameras == null){
			demo_cameras = (ArrayList<CamerasFeedItem>)Utils.deserializeObject(new File(getFilesDir(), DEMO_CAMERAS_OBJ_FILE));
		}
		return demo_cameras;
	}

	public void setCameras(ArrayList<CamerasFeedItem> cameras){
		User user = getUser();
		if(user != null){
			// With no user, only the in-memory list is replaced and nothing is written.
			Utils.serializeObject(cameras, new File(getFilesDir(), user.getUserId() + "_" + CAMERAS_OBJ_FILE));
		}
		
		this.cameras = cameras;
	}
	
	/**
	 * Searches depth-first, going into a folder through CamerasFeedItem.parse. Example: for
	 * [folder F containing camera "7"], searching for "7" recurses into F, returns that item, and
	 * the second break stops the outer loop. Returns null when no camera matches.
	 */
	public CameraItem findCameraByID(String cameraId, ArrayList<CamerasFeedItem> items){
		CameraItem output = null;
		for (CamerasFeedItem o:items){
			if(o.isCameraItem() && o.getID().equals(cameraId)){
				output = (CameraItem)o;
				break;
			}else if(o.isFolderItem()){
				output = findCameraByID(cameraId, CamerasFeedItem.parse(o));
			}
			if(output != null){
				break;
			}
		}
		return output;
	}
	
	public MultiView getMultiview(){
		if(multiview == null){
			User user = getUser();
			if(user!=null){
				multiview = (MultiView)Utils.deserializeObject(new File(getFilesDir(), user.getUserId() + "_" + MULTIVIEW_OBJ_FILE));
			}
		}
		// Never returns null; a new MultiView stands in when nothing is loaded.
		if(multiview == null){
			multiview = new MultiView();
		}
		
		return multiview;
	}
	
	public void setMultiview(MultiView multiview){
		setMultiview(multiview, true);
	}
	/**
	 * With serialize false, or with no user, only memory is updated.
	 */
	public void setMultiview(MultiView multiview, boolean serialize){
		User user = getUser();
		if(user != null && serialize){
			Utils.serializeObject(multiview, new File(getFilesDir(), user.getUserId() + "_" + MULTIVIEW_OBJ_FILE));
		}
		this.multiview = multiview;
	}
	
	/**
	 * Signs out 
	 */
	public void logout(){
		// Files, preferences, the tab manager and the push camera id are kept. The next getter
		// calls reload from whatever user file is on disk.
		multiview = null;
		demo_multiview = null;
		user = null;
		demo_cameras = null;
		cameras = null;
		settings = null;
	}
	
	public TabManager getTabsManager() {
		return tabsManager;
	}

	public void setTabsManager(TabManager tabsManager) {
		this.tabsManager = tabsManager;
	}
	
	/**
	 * Retrieves Notifications object from API when none is cached, then saves it
	 */
	public void getNotifications(Context context){
		// A request goes out only when the user is logged in, push is enabled in resources, and no
		// settings are cached or stored.
		if(isLoggedIn()){
			if(context.getResources().getBoolean(R.bool.push)){
				XMLObject settings = getSettings();
				if(settings == null){
					// Copies the session keys so that adding imei and application_id leaves the
					// map from getUserSessionKeys unchanged.
					HashMap<String, String> keyValues = new HashMap<String, String>(getUserSessionKeys());
					keyValues.put("imei",C2DMReceiver.getDeviceID(context));
					keyValues.put("application_id",getString(R.string.application_id));
					new ServerCall(context, "api/mobile/", "getNotifications", keyValues, null)
					.setOnCompleteListener(new ServerCall.OnCompleteListener() {
						
						@Override
						public void onComplete(RestResponse response, ResponseObject parsedResponse) {
							try {

								// Saves the "Notifications" child. If parsing fails, it is logged
								// and settings stay null, so a later call asks the server again.
								XMLObject settings = parsedResponse.getXmlObject().get("Notifications");
								setSettings(settings);
							} catch (Exception  e) {
								Log.e("Can't parse notifiation settings", e);
							}
						}
					}).execute();
				}
			}
		}
	}
	/**
	 * returns Notification object
	 */
	public XMLObject getSettings(){
		if(settings == null){
			User user = getUser();
			if(user != null){
				settings = (XMLObject)Utils.deserializeObject(new File(getFilesDir(), user.getUserId() + "_" + SETTINGS_OBJ_FILE));
			}
		}
		return settings;
	}
	/**
	 * Saves Notification object to a per-user file
	 */
	public void setSettings(XMLObject settings){
		User user = getUser();
		if(user != null){
			Utils.serializeObject(settings, new File(getFilesDir(), user.getUserId() + "_" + SETTINGS_OBJ_FILE));
		}
		this.settings = settings;
	}

	/**
	 * returns cameraID after push was clicked
	 */
	public String getC2DMcameraID() {
		// FragmentTabs sets this from the launching intent's cam_id extra.
		return c2dm_cameraID;
	}
	
	public void setC2DMcameraID(String c2dm_cameraID) {
		this.c2dm_cameraID = c2dm_cameraID;
	}
	
	public MultiView getDemoMultiview() {
		if (demo_multiview == null) {
			demo_multiview = (MultiView) Utils				
					.deserializeObject(new File(getFilesDir(),
							DEMO_MULTIVIEW_OBJ_FILE));
		}
		// Like getMultiview, never returns null.
		if (demo_multiview == null) {
			demo_multiview = new MultiView();
		}

		return demo_multiview;
	}
	public void setDemoMultiview(MultiView multiview) {
		setDemoMultiview(multiview, true);
	}

	public void setDemoMultiview(MultiView multiview, boolean serialize) {
		if (serialize) {
			Utils.serializeObject(multiview, new File(getFilesDir(),
					DEMO_MULTIVIEW_OBJ_FILE));
		}
		this.demo_multiview = multiview;
	}

}
