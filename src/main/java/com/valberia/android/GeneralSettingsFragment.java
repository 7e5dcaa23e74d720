/*
 * Shows and edits the user's general settings: a bandwidth choice and a demo-camera switch saved
 * straight to local user storage, plus motion, camera-down and lsu-down notification options
 * synced with the server. On resume, push-enabled builds fill the boxes from the app's cached
 * settings and fetch from the server only when nothing is cached. A click on the motion box or any
 * period box sends the whole current state through setNotifications when logged in. Success copies
 * that state into the cache via saveSettings, while a rejection or an error dialog click flips the
 * clicked box back. Builds without push undo each tick and show an upgrade dialog instead.
 */
package com.valberia.android;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.valberia.android.model.ResponseObject;
import com.valberia.android.utilities.ServerCall;
import com.welrozo.android.framework.utilities.Log;
import com.welrozo.android.framework.utilities.XMLObject;
import com.welrozo.android.framework.utilities.web.RestResponse;

import java.util.HashMap;

public class GeneralSettingsFragment extends WrapperFragment {
	/**
	 * Host activity captured in onCreate; it is the context for server calls, the device ID and
	 * the upgrade dialog.
	 */
	private FragmentActivity mContext;

	private CheckBox mdNotifications;
	private CheckBox cdHour;
	private CheckBox cdDay;
	private CheckBox cdWeek;
	private CheckBox cdMonth;
	private CheckBox lsuHour;
	private CheckBox lsuDay;
	private CheckBox lsuWeek;
	private CheckBox lsuMonth;
	private CheckBox lsuNotifications;
	private CheckBox cameraDownNotifications;
	private CheckBox demoCameras;
	private RadioGroup bandwidth;
	private View root;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views are looked up once here and kept in fields, so onResume and all the listeners
		// depend on onCreateView having run first.
		root = inflater.inflate(R.layout.general_settings, container, false);
		bandwidth = (RadioGroup) root.findViewById(R.id.bandwidth);
		// A missing "bandwidth" entry counts as true and selects radio0; the check runs before the
		// listener is attached, so showing the stored value writes nothing back.
		bandwidth.check(getApp().getUserStorage().getBoolean("bandwidth", true)?R.id.radio0:R.id.radio1);
		bandwidth.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int id) {
				// Stores true only for radio0, so any other selection saves false.
				getApp().getUserStorageEditor().putBoolean("bandwidth", id==R.id.radio0).commit();				
			}
		});
		demoCameras = (CheckBox) root.findViewById(R.id.demoCameras);
		// Defaults to ticked; it is set before the listener is attached, so building the view
		// neither saves the value nor rebuilds tabs.
		demoCameras.setChecked(getApp().getUserStorage().getBoolean("demoCameras", true));
		demoCameras.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton b, boolean checked) {
				getApp().getUserStorageEditor().putBoolean("demoCameras", checked).commit();
				// The tabs are rebuilt right away from the login state and the new demo-camera
				// choice.
				getApp().getTabsManager().updateTabs(getApp().isLoggedIn(), checked);
			}
		});
		
		mdNotifications = (CheckBox) root
				.findViewById(R.id.motionDetectionNotifications);
		lsuNotifications = (CheckBox) root
				.findViewById(R.id.lsuNotifications);
		cameraDownNotifications = (CheckBox) root
				.findViewById(R.id.cameraDownNotifications);
		// Both period groups reuse the ids hour, day, week and month, so each box is looked up
		// inside its own container to tell the two sets apart.
		cdHour = (CheckBox) (root.findViewById(R.id.camera_periods))
				.findViewById(R.id.hour);
		cdDay = (CheckBox) (root.findViewById(R.id.camera_periods))
				.findViewById(R.id.day);
		cdWeek = (CheckBox) (root.findViewById(R.id.camera_periods))
				.findViewById(R.id.week);
		cdMonth = (CheckBox) (root.findViewById(R.id.camera_periods))
				.findViewById(R.id.month);
		lsuHour = (CheckBox) (root.findViewById(R.id.lsu_periods))
				.findViewById(R.id.hour);
		lsuDay = (CheckBox) (root.findViewById(R.id.lsu_periods))
				.findViewById(R.id.day);
		lsuWeek = (CheckBox) (root.findViewById(R.id.lsu_periods))
				.findViewById(R.id.week);
		lsuMonth = (CheckBox) (root.findViewById(R.id.lsu_periods))
				.findViewById(R.id.month);

		// Only the motion box and the eight period boxes go through checkBoxClick and so reach the
		// server; the two master boxes below only show or hide their period groups.
		mdNotifications.setOnClickListener(checkBoxClick);
		cdHour.setOnClickListener(checkBoxClick);
		cdDay.setOnClickListener(checkBoxClick);
		cdWeek.setOnClickListener(checkBoxClick);
		cdMonth.setOnClickListener(checkBoxClick);
		lsuHour.setOnClickListener(checkBoxClick);
		lsuDay.setOnClickListener(checkBoxClick);
		lsuWeek.setOnClickListener(checkBoxClick);
		lsuMonth.setOnClickListener(checkBoxClick);

		lsuNotifications
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (!getResources().getBoolean(R.bool.push)) {
							// Undo the toggle as the other boxes do; unticking calls this again
							// and shows nothing.
							if (isChecked) {
								buttonView.setChecked(false);
								getApp().showUpgradeDialog(mContext);
							}
						} else {
							// This listener also fires when fillSettings sets the box, so loaded
							// settings show or hide the lsu period group to match.
							root.findViewById(R.id.lsu_periods)
								.setVisibility(isChecked ? View.VISIBLE : View.GONE);
						}
					}
				});

		cameraDownNotifications
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (!getResources().getBoolean(R.bool.push)) {
							// Undo the toggle as the other boxes do; unticking calls this again
							// and shows nothing.
							if (isChecked) {
								buttonView.setChecked(false);
								getApp().showUpgradeDialog(mContext);
							}
						} else {
						// As with the lsu box, loaded settings drive this group's visibility
						// through this listener.
						root.findViewById(R.id.camera_periods)
								.setVisibility(isChecked ? View.VISIBLE : View.GONE);
						}
					}
				});
		

		return root;

	}

	/**
	 * A click listener runs after the CheckBox has already toggled itself, so isChecked here is
	 * the new state, which setNotifications sends or the branch below reverses.
	 */
	private View.OnClickListener checkBoxClick = new View.OnClickListener() {

		public void onClick(View v) {
			if (!getResources().getBoolean(R.bool.push)) {
				// Undo the toggle, push notifications are not available in this build
				CheckBox cb = (CheckBox)v;
				cb.setChecked(!cb.isChecked());
			       getApp().showUpgradeDialog(mContext);
			} else {
				setNotifications((CheckBox) v);
			}
		}
	};
	
	
	@Override
	public void onResume() {
		super.onResume();
		if (getResources().getBoolean(R.bool.push)) {
			getNotifications();
		} else {
			mdNotifications.setChecked(false);
		}
	}

	/**
	 * Sends the full notification state, not just the changed box; checkbox is kept only so it can
	 * be flipped back on failure. When logged out nothing is sent and the box keeps its new state.
	 */
	private void setNotifications(final CheckBox checkbox) {
		if (getApp().isLoggedIn()) {
			// Letters follow a fixed order h, d, w, m, so ticking day and month gives "dm".
			StringBuilder camera_periods = new StringBuilder();
			if (cdHour.isChecked()) {
				camera_periods.append("h");
			}
			if (cdDay.isChecked()) {
				camera_periods.append("d");
			}
			if (cdWeek.isChecked()) {
				camera_periods.append("w");
			}
			if (cdMonth.isChecked()) {
				camera_periods.append("m");
			}
			StringBuilder lsu_periods = new StringBuilder();
			if (lsuHour.isChecked()) {
				lsu_periods.append("h");
			}
			if (lsuDay.isChecked()) {
				lsu_periods.append("d");
			}
			if (lsuWeek.isChecked()) {
				lsu_periods.append("w");
			}
			if (lsuMonth.isChecked()) {
				lsu_periods.append("m");
			}

			// Copies the session keys into a new map so the request fields added below don't alter
			// the app's own map.
			HashMap<String, String> keyValues = new HashMap<String, String>(
					getApp().getUserSessionKeys());
			keyValues.put("imei", C2DMReceiver.getDeviceID(mContext));
			keyValues.put("motion", mdNotifications.isChecked() ? "yes" : "no");
			// camera_down is "yes" only when the master box is ticked and at least one period is,
			// e.g. hour and week give "hw" and "yes".
			keyValues
					.put("camera_down",
							cameraDownNotifications.isChecked() && !camera_periods.toString().equals("") ? "yes"
									: "no");
			keyValues.put("lsu_down",
					lsuNotifications.isChecked() && !lsu_periods.toString().equals("") ? "yes" : "no");
			// The period strings are sent even when their master box is clear; only camera_down
			// and lsu_down carry the on/off decision.
			keyValues.put("camera_periods", camera_periods.toString());
			keyValues.put("lsu_periods", lsu_periods.toString());
			keyValues.put("application_id",
					getString(R.string.application_id));

			(new ServerCall(mContext, "api/mobile/", "setNotifications",
					keyValues, null))
					.setOnCompleteListener(
							new ServerCall.OnCompleteListener() {
								public void onComplete(RestResponse response,
										ResponseObject parsedResponse) {
									// Revert the checkbox if the server rejected the change
									if (!parsedResponse.isOK()) {
										checkbox.setChecked(!checkbox
												.isChecked());
									} else {
										// The cache is updated only after the server accepts, so
										// it never takes a state the server refused.
										saveSettings();
									}									
								}
							}).setOnErrorDialogClickListener(new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// An error dialog means no accepted result, so the clicked box
									// is flipped back here as well.
									checkbox.setChecked(!checkbox
											.isChecked());
								}
							}).execute();
		}
	}

	/**
	 * Fills the boxes from the cache first; fillSettings ignores null, so with no cache the boxes
	 * keep their current state until the server replies.
	 */
	private void getNotifications() {
		if (getApp().isLoggedIn()) {
			XMLObject settings = getApp().getSettings();
			fillSettings(settings);
			// Fetch from the server only when no settings are cached
			if (settings == null) {
				HashMap<String, String> keyValues = new HashMap<String, String>(
						getApp().getUserSessionKeys());
				keyValues.put("imei", C2DMReceiver.getDeviceID(mContext));
				keyValues.put("application_id",
						getString(R.string.application_id));

				(new ServerCall(mContext, "api/mobile/", "getNotifications",
						keyValues, null))
						.setOnCompleteListener(new ServerCall.OnCompleteListener() {

							public void onComplete(RestResponse response,
									ResponseObject parsedResponse) {
								try {
									// The reply's Notifications element is cached app-wide before
									// filling the boxes, so later resumes skip this request.
									XMLObject settings = parsedResponse
											.getXmlObject()
											.get("Notifications");
									getApp()
											.setSettings(settings);
									fillSettings(settings);
								} catch (Exception err) {
									Log.e("Can't parse notifiation settings",
											err);
								}
							}
						}).execute();
			}
		}
	}

	/**
	 * Each period box is ticked when its letter appears anywhere in the string: h, d, w, m. A null
	 * or empty string clears all four. The two master boxes follow cameraDown and lsuDown.
	 */
	private void fillSettings(XMLObject settings) {
		if (settings != null) {
			// Only the exact value "yes" ticks the box; a missing value leaves it clear.
			mdNotifications.setChecked("yes".equals(settings.getValue("motion")));
			cameraDownNotifications.setChecked("yes".equals(settings.getValue("cameraDown")));
			lsuNotifications.setChecked("yes".equals(settings.getValue("lsuDown")));
			// For example "hw" ticks hour and week and clears day and month.
			String cameraDownPeriods = settings.getValue("cameraDownPeriods");
			cdHour.setChecked(cameraDownPeriods != null
					&& cameraDownPeriods.contains("h"));
			cdDay.setChecked(cameraDownPeriods != null
					&& cameraDownPeriods.contains("d"));
			cdWeek.setChecked(cameraDownPeriods != null
					&& cameraDownPeriods.contains("w"));
			cdMonth.setChecked(cameraDownPeriods != null
					&& cameraDownPeriods.contains("m"));
			String lsuDownPeriods = settings.getValue("lsuDownPeriods");
			lsuHour.setChecked(lsuDownPeriods != null
					&& lsuDownPeriods.contains("h"));
			lsuDay.setChecked(lsuDownPeriods != null
					&& lsuDownPeriods.contains("d"));
			lsuWeek.setChecked(lsuDownPeriods != null
					&& lsuDownPeriods.contains("w"));
			lsuMonth.setChecked(lsuDownPeriods != null
					&& lsuDownPeriods.contains("m"));

		}
	}

	/**
	 * Writes the on-screen state into the cached settings with the same yes/no values and h, d, w,
	 * m strings as the request, but under the cache's own key names such as cameraDown; with no
	 * cache nothing is stored.
	 */
	private void saveSettings() {
		XMLObject settings = getApp().getSettings();
		if (settings != null) {
			settings.get("motion")
					.set(mdNotifications.isChecked() ? "yes" : "no");
			settings.get("cameraDown").set(
					cameraDownNotifications.isChecked() ? "yes" : "no");
			settings.get("lsuDown").set(
					lsuNotifications.isChecked() ? "yes" : "no");
			StringBuilder cameraDownPeriods = new StringBuilder();
			if (cdHour.isChecked()) {
				cameraDownPeriods.append("h");
			}
			if (cdDay.isChecked()) {
				cameraDownPeriods.append("d");
			}
			if (cdWeek.isChecked()) {
				cameraDownPeriods.append("w");
			}
			if (cdMonth.isChecked()) {
				cameraDownPeriods.append("m");
			}
			settings.get("cameraDownPeriods").set(
					cameraDownPeriods.toString());
			StringBuilder lsuDownPeriods = new StringBuilder();
			if (lsuHour.isChecked()) {
				lsuDownPeriods.append("h");
			}
			if (lsuDay.isChecked()) {
				lsuDownPeriods.append("d");
			}
			if (lsuWeek.isChecked()) {
				lsuDownPeriods.append("w");
			}
			if (lsuMonth.isChecked()) {
				lsuDownPeriods.append("m");
			}
			settings.get("lsuDownPeriods").set(lsuDownPeriods.toString());
			// Stored back so later fillSettings calls and getNotifications use the accepted state
			// without a fetch.
			getApp().setSettings(settings);
		}
	}
}
