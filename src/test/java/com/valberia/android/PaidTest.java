/*
 * Tests the paid-only features, with the PaidVersion shadow applied to every test: push
 * registration on sign-in and its removal on sign-out, the notification settings screen, and the
 * notifications that push messages post. Before each test, device grants the phone-state
 * permissions and sets the device id to IMEI, which both the registration list and the settings
 * calls use as a key. Server state is read and changed through standIn and the registrations
 * endpoint on localhost. The tests poll with waitFor, running started services, until the app's
 * background work has landed. Push messages arrive as C2DM RECEIVE intents for the app's package,
 * and the notifications they post are read back by tag.
 */
package com.valberia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welrozo.android.framework.utilities.XMLObject;
import com.welrozo.android.framework.utilities.XMLObjectParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Scanner;
import java.util.concurrent.Callable;

/** The paid version (switched on by test code only): notification settings and push alerts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaidVersion.class)
public class PaidTest extends AppTestCase {
	/**
	 * This device id is set in device(). A registration for this device appears in the
	 * registrations list as the id followed by '='.
	 */
	private static final String IMEI = "356938035643809";

	/** The device's part: its phone identity, readable as the manifest asks. */
	@Before
	public void device() {
		// Both permissions are granted so that the app can read the device id set on the next
		// line.
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, "android.permission.READ_PRIVILEGED_PHONE_STATE");
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
	}

	private static String registrations() throws Exception {
		// The "\\A" delimiter makes next() return the whole body as one token. An empty body has
		// no token and yields "".
		Scanner in = new Scanner(new java.net.URL("http://127.0.0.1:8080/stub/registrations").openStream(), "UTF-8").useDelimiter("\\A");
		String out = in.hasNext() ? in.next() : "";
		in.close();
		return out;
	}

	/**
	 * Registration happens in a started service, so every poll runs started services before it
	 * reads the list. Comparing against registered lets the same helper wait for both registration
	 * and removal. Only the start of the list is checked.
	 */
	private void waitForRegistration(final boolean registered) throws Exception {
		waitFor("the push registration", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				runStartedServices();
				return registrations().startsWith(IMEI + "=") == registered;
			}
		});
	}

	/**
	 * Unlike the keys helper in RecordingsTest, this one has no leading '&'.
	 */
	private String keys() {
		return "user_id=" + app().getUser().getUserId() + "&session_id=" + app().getUser().getSessionId();
	}

	private XMLObject standInSettings() throws Exception {
		// The settings are stored for this device with application_id android.
		return standIn("mobile/getNotifications?imei=" + IMEI + "&application_id=android&" + keys()).get("Notifications");
	}

	private void setStandInSettings(String motion, String cameraPeriods, String lsuPeriods, String keys) throws Exception {
		// camera_down and lsu_down are derived from whether their period strings are empty. For
		// example, ("yes", "hw", "", k) sends camera_down=yes, lsu_down=no and camera_periods=hw.
		// The keys are a parameter so that a second session can be used, as at the later login. An
		// error reply fails the test immediately.
		assertFalse(standIn("mobile/setNotifications?imei=" + IMEI + "&application_id=android&motion=" + motion + "&camera_down="
				+ (cameraPeriods.isEmpty() ? "no" : "yes") + "&lsu_down=" + (lsuPeriods.isEmpty() ? "no" : "yes") + "&camera_periods="
				+ cameraPeriods + "&lsu_periods=" + lsuPeriods + "&" + keys).isError());
	}

	private void openAccount() throws Exception {
		// The test opens tab 2, then row 0 of its settings list, which shows the login button used
		// to sign out.
		tabs.mTabHost.setCurrentTab(2);
		settle();
		settingsList(tabs).performItemClick(null, 0, 0);
		settle();
	}

	@Test
	public void signInRegistersAndFetchesSettingsSignOutUnregistersAndCachedSettingsGoBack() throws Exception {
		start();
		// Signing in through the form is what triggers both the registration and the settings
		// fetch awaited below.
		submit(shown(tabs).getView(), EMAIL, PASSWORD);
		waitForRegistration(true);
		waitFor("the settings", new Callable<Boolean>() {
			public Boolean call() {
				return app().getSettings() != null;
			}
		});
		// The server's settings start with motion alerts off.
		assertEquals("no", app().getSettings().getValue("motion"));

		openAccount();
		// On this screen the login button signs out, which removes the device's registration.
		shown(tabs).getView().findViewById(R.id.login).performClick();
		waitForRegistration(false);
		waitFor("signing out", new Callable<Boolean>() {
			public Boolean call() {
				return !app().isLoggedIn();
			}
		});

		// Meanwhile the settings change elsewhere; signing in again sends the ones kept here.
		XMLObject elsewhere = standIn("user/login?email=" + EMAIL + "&password=" + PASSWORD);
		// A separate login provides a second session, which turns motion on and sets hourly
		// camera-down periods on the server.
		setStandInSettings("yes", "h", "", "user_id=" + elsewhere.getValue("UserId") + "&session_id=" + elsewhere.getValue("SessionId"));
		submit(shown(tabs).getView(), EMAIL, PASSWORD);
		// Motion returning to "no" shows that the app sent its own kept settings back after
		// signing in.
		waitFor("the kept settings sent", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return app().isLoggedIn() && "no".equals(standInSettings().getValue("motion"));
			}
		});
		// The default of "" covers a reply that has no cameraDownPeriods element.
		assertEquals("", standInSettings().getValue("cameraDownPeriods", ""));
	}

	@Test
	public void generalSettingsShowSendAndKeepLettersAndRevertWhenRefused() throws Exception {
		signIn();
		// The server holds motion on, camera-down periods of hour and week, and no storage unit
		// periods. The boxes below must show exactly that.
		setStandInSettings("yes", "hw", "", keys());
		start();
		waitForRows("Home", "Office", "Storage unit", "Driveway", "Garage");
		tabs.mTabHost.setCurrentTab(2);
		settle();
		settingsList(tabs).performItemClick(null, 1, 0);
		settle();
		final View root = shown(tabs).getView();
		final View cameraPeriods = root.findViewById(R.id.camera_periods);
		waitFor("the stored settings", new Callable<Boolean>() {
			public Boolean call() {
				return ((CheckBox) root.findViewById(R.id.motionDetectionNotifications)).isChecked();
			}
		});
		assertTrue(((CheckBox) cameraPeriods.findViewById(R.id.hour)).isChecked());
		assertFalse(((CheckBox) cameraPeriods.findViewById(R.id.day)).isChecked());
		assertTrue(((CheckBox) cameraPeriods.findViewById(R.id.week)).isChecked());
		assertTrue(((CheckBox) root.findViewById(R.id.cameraDownNotifications)).isChecked());
		assertFalse(((CheckBox) root.findViewById(R.id.lsuNotifications)).isChecked());
		// The camera periods panel is shown only while camera-down alerts are on.
		assertEquals(View.VISIBLE, cameraPeriods.getVisibility());

		// Ticking day gives "hdw", not "hwd", so the periods are sent in hour, day, week order no
		// matter which was ticked last.
		cameraPeriods.findViewById(R.id.day).performClick();
		waitFor("the new periods", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "hdw".equals(standInSettings().getValue("cameraDownPeriods"));
			}
		});
		settle();
		assertEquals("hdw", app().getSettings().getValue("cameraDownPeriods"));
		// With these settings, a camera-down push for camera 100 lasting 5 hours posts its text.
		push("CAMERA_DOWN", "100:5", "down");
		assertEquals("Camera Garage is down for 5 hours", text("down"));
		// Unticking camera-down hides the periods but sends nothing yet. The motion click that
		// follows sends cameraDown as "no".
		root.findViewById(R.id.cameraDownNotifications).performClick();
		assertEquals(View.GONE, cameraPeriods.getVisibility());
		// The ticked periods stay, but with the master box off the next change turns the alerts off.
		root.findViewById(R.id.motionDetectionNotifications).performClick();
		waitFor("camera-down alerts off", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "no".equals(standInSettings().getValue("cameraDown"));
			}
		});

		// A refused change: the session is gone and no credentials are kept to renew it.
		app().getCommonStorageEditor().putString("currentEmail", "").putString("currentPassword", "").commit();
		app().getUser().get("SessionId").set("stale");
		final CheckBox lsuHour = (CheckBox) root.findViewById(R.id.lsu_periods).findViewById(R.id.hour);
		lsuHour.performClick();
		// The box ticks at once, before the server replies. Pressing OK on the refusal alert then
		// unticks it.
		assertTrue(lsuHour.isChecked());
		waitFor("the refusal", new Callable<Boolean>() {
			public Boolean call() {
				return "Invalid session".equals(alertMessage());
			}
		});
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertFalse(lsuHour.isChecked());
	}

	@Test
	public void keptSettingsWithoutAValueShowItOff() throws Exception {
		signIn();
		// This kept XML has no motion element. The screen must show motion as off while it still
		// reads the camera-down values.
		app().setSettings(new XMLObjectParser().parse("<Notifications><cameraDown>yes</cameraDown><cameraDownPeriods>d</cameraDownPeriods></Notifications>"));
		start();
		tabs.mTabHost.setCurrentTab(2);
		settle();
		settingsList(tabs).performItemClick(null, 1, 0);
		settle();
		View root = shown(tabs).getView();
		assertFalse(((CheckBox) root.findViewById(R.id.motionDetectionNotifications)).isChecked());
		assertTrue(((CheckBox) root.findViewById(R.id.cameraDownNotifications)).isChecked());
		assertTrue(((CheckBox) root.findViewById(R.id.camera_periods).findViewById(R.id.day)).isChecked());
	}

	@Test
	public void storedRegistrationIsSentAgainOnLaterStarts() throws Exception {
		signIn();
		start();
		waitForRegistration(true);
		// The first registration is kept so that the later one can be compared with it.
		String registered = registrations();
		// Deleting the registration on the server leaves the app's stored copy, which the next
		// start must send again unchanged.
		assertFalse(standIn("mobile/deleteRegistrationId?imei=" + IMEI + "&application_id=android&" + keys()).isError());
		tabsController.pause().stop().destroy();
		start();
		waitForRegistration(true);
		assertEquals(registered, registrations());
	}

	private void push(String key, String value, String collapseKey) throws Exception {
		// Setting the package sends the implicit RECEIVE intent to this app's own service.
		// runStartedServices then handles it before the caller asserts.
		app().startService(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName())
				.putExtra(key, value).putExtra("collapse_key", collapseKey));
		runStartedServices();
	}

	private NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private String text(String collapseKey) {
		// A notification is looked up by the collapse key as its tag with id 0. The method returns
		// null when none was posted, and otherwise inflates the notification's RemoteViews to read
		// R.id.text.
		Notification notification = shadowOf(notifications()).getNotification(collapseKey, 0);
		return notification == null ? null
				: ((TextView) notification.contentView.apply(app(), null).findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void pushMessagesPostTextsByTypeAndSettingsAndOpenTheCamera() throws Exception {
		signIn();
		setStandInSettings("yes", "h", "h", keys());
		start();
		waitForRows("Home", "Office", "Storage unit", "Driveway", "Garage");
		// Notification settings are fetched for the activity, and the wait below ensures they are
		// loaded before any push is handled.
		app().getNotifications(tabs);
		waitFor("the settings", new Callable<Boolean>() {
			public Boolean call() {
				return app().getSettings() != null;
			}
		});

		// The expected text is formatted from the same instant with the same pattern, so it
		// matches in any default time zone.
		long when = 1700000000000L;
		push("ALARM_MOTION", "100:" + when, "motion");
		assertEquals("Motion on camera Garage at " + DateFormat.format("dd-MM-yyyy kk:mm:ss", when), text("motion"));
		push("CAMERA_DOWN", "100:1000", "down");
		// The 1000 hours split as 720 (a 30-day month) + 168 (a week) + 96 (4 days) + 16.
		assertEquals("Camera Garage is down for 1 month 1 week 4 days 16 hours", text("down"));
		push("SERVER_LSU_DOWN_USER_NOTIFICATION", "30:5", "lsu");
		// The storage unit with id 30 is itself named "Storage unit", so the name appears twice.
		assertEquals("Storage unit Storage unit is down for 5 hours", text("lsu"));
		// An unknown camera id, or a value without ':', posts no notification.
		push("CAMERA_DOWN", "999:5", "unknown");
		push("CAMERA_DOWN", "100", "malformed");
		assertNull(text("unknown"));
		assertNull(text("malformed"));

		XMLObject off = app().getSettings();
		for (String type : new String[] { "motion", "cameraDown", "lsuDown" }) {
			// All three alert types are turned off, so none of the pushes that follow may post.
			off.get(type).set("no");
		}
		app().setSettings(off);
		push("ALARM_MOTION", "100:" + when, "motion off");
		push("CAMERA_DOWN", "100:5", "down off");
		push("SERVER_LSU_DOWN_USER_NOTIFICATION", "30:5", "lsu off");
		// The count is still the three notifications posted earlier: motion, down and lsu.
		assertEquals(3, shadowOf(notifications()).size());

		// Tapping the motion alert opens the tabs on my cameras, then the camera.
		Intent tap = shadowOf(shadowOf(notifications()).getNotification("motion", 0).contentIntent).getSavedIntent();
		tabsController.pause().stop().destroy();
		// The activity is rebuilt from the intent that the motion notification would send.
		tabsController = Robolectric.buildActivity(FragmentTabs.class, tap).setup();
		tabs = tabsController.get();
		assertEquals(0, tabs.mTabHost.getCurrentTab());
		waitFor("the camera", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Opening the camera may depend on started services, so they are run on each poll.
				runStartedServices();
				return shown(tabs) instanceof CameraFragment;
			}
		});
		// Once the camera is open, the stored push camera id is cleared.
		assertNull(app().getC2DMcameraID());
	}
}
