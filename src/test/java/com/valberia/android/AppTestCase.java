/*
 * Base class for the Robolectric tests. Before each test it starts the stub camera service once
 * per JVM as a separate java process and resets it over HTTP; after each test it tears down the
 * tab activity. Tests drive the app the way a device and a user would: start() goes through the
 * splash to FragmentTabs, waitFor and settle run the main looper while background work finishes,
 * and runStartedServices plays the platform's part for services. The other helpers find and press
 * views in the tabs, lists and calendar, always through shown(), so they see whichever fragment
 * currently fills realtabcontent.
 */
package com.valberia.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valberia.android.model.CamerasFeedItem;
import com.valberia.android.model.ResponseObject;
import com.valberia.android.model.User;
import com.valberia.android.ui.CameraView;
import com.welrozo.android.framework.utilities.XMLObject;
import com.welrozo.android.framework.utilities.XMLObjectParser;
import com.welrozo.android.framework.utilities.web.RestRequest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * What the tests share: the camera-service stand-in (stubs/server) started once for the test
 * JVM and put back to its seed state before each test, the app started as the launcher would,
 * and waiting for work that runs off the main thread.
 */
public abstract class AppTestCase {
	protected static final String EMAIL = "user@service.example";
	protected static final String PASSWORD = "secret1";
	protected static final String API = "https://api.service.example/api/";

	/**
	 * Set by start() and read by closeTabs(), which tears down only the activity this test built.
	 */
	protected ActivityController<FragmentTabs> tabsController;
	protected FragmentTabs tabs;
	/**
	 * Service controllers keyed by class name, so a service the app starts again gets another
	 * start command instead of a second instance.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * Incremented before each start command, so ids run 1, 2, 3 within one test.
	 */
	private int startId;

	@Before
	public void resetStandIn() throws Exception {
		// A system property, so the flag holds across Robolectric's class loaders.
		if (System.getProperty("standin.started") == null) {
			// The server's output goes here, and the failure message below points at it.
			File log = new File("target/stub/server.log");
			final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
					"-cp", "target/stub/classes", "stub.CameraServiceStub", "stubs/server/seed.xml", "target/stub/server.jks")
					.redirectErrorStream(true).redirectOutput(log).start();
			// Kills the server when the test JVM exits, since it outlives every single test.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					server.destroy();
				}
			});
			// Polls port 443 every 100 ms for up to 20 seconds; a server process that has already
			// exited fails at once instead of waiting out the time.
			long end = System.currentTimeMillis() + 20000;
			while (true) {
				try {
					new Socket("127.0.0.1", 443).close();
					break;
				} catch (Exception notYet) {
					assertTrue("the stand-in did not start, see " + log, System.currentTimeMillis() < end && server.isAlive());
					Thread.sleep(100);
				}
			}
			// The property is set only after the port answers, so when the start fails the next
			// test tries again.
			System.setProperty("standin.started", "yes");
		}
		// Runs before every test, so each test starts from the seed state whatever earlier tests
		// changed.
		InputStream in = new URL("http://127.0.0.1:8080/stub/reset").openStream();
		in.close();
	}

	protected CameraManager app() {
		return (CameraManager) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, failing after fifteen seconds. */
	protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Each pass idles the main looper first, so results posted by background work are
		// delivered before the condition is checked; the deadline is checked only after a failed
		// check, so a condition met at the last moment still passes.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// The pause lets background threads make progress between passes.
			Thread.sleep(20);
		}
	}

	/** Runs the main looper for a while, for work that should not happen. */
	protected void settle() throws Exception {
		// 25 passes of 20 ms give roughly half a second for anything wrongly scheduled to show up.
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** A call to the stand-in's API, as the test's own look at its state. */
	protected static ResponseObject standIn(String scriptAndMethod) throws Exception {
		// This goes straight to the server and bypasses the app, so tests can confirm state the
		// app should have changed.
		return new ResponseObject(new RestRequest(API + scriptAndMethod).requestXML());
	}

	/** Stores the stand-in's account the way sign-in does: credentials and the user it logs in. */
	protected void signIn() throws Exception {
		// Besides the stored credentials, the app is handed a user with a live session, so it is
		// already signed in before start() runs it.
		app().getCommonStorageEditor().putString("currentEmail", EMAIL).putString("currentPassword", PASSWORD).commit();
		XMLObject reply = new XMLObjectParser().parse(
				new RestRequest(API + "user/login?email=" + EMAIL + "&password=" + PASSWORD).request().getContent());
		app().setUser(new User(reply));
	}

	/** StartActivity from the launcher; returns FragmentTabs started with the intent it sent. */
	protected FragmentTabs start() throws Exception {
		// setup() takes the splash through create, start and resume; it hands over by finishing
		// itself and starting the next activity.
		final StartActivity splash = Robolectric.buildActivity(StartActivity.class).setup().get();
		waitFor("the splash to hand over", new Callable<Boolean>() {
			public Boolean call() {
				return splash.isFinishing();
			}
		});
		// FragmentTabs is built from exactly the intent the splash sent, extras included.
		Intent next = shadowOf(splash).getNextStartedActivity();
		tabsController = Robolectric.buildActivity(FragmentTabs.class, next).setup();
		// Idles once more, so work posted during setup, such as fragment transactions, has run
		// before the test looks at the tabs.
		shadowOf(Looper.getMainLooper()).idle();
		tabs = tabsController.get();
		return tabs;
	}

	/**
	 * Plays the platform's part for services: each service the app started is created once and
	 * handed its start intents, as a device would.
	 */
	protected void runStartedServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			// An explicit intent names its class; an implicit one is resolved through the package
			// manager.
			String name = intent.getComponent() != null ? intent.getComponent().getClassName()
					: app().getPackageManager().resolveService(intent, 0).serviceInfo.name;
			ServiceController<? extends Service> service = services.get(name);
			if (service == null) {
				// create() runs only the first time a class is seen; later intents reuse the
				// stored controller.
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				services.put(name, service);
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
	}

	/** The camera list the shown fragment holds. */
	protected ListView list() {
		return (ListView) shown(tabs).getView().findViewById(R.id.listView);
	}

	protected List<String> rows() {
		List<String> names = new ArrayList<String>();
		// list() is checked on each pass, so a screen without R.id.listView gives an empty list
		// instead of failing.
		for (int i = 0; list() != null && i < list().getAdapter().getCount(); i++) {
			names.add(((CamerasFeedItem) list().getAdapter().getItem(i)).getName());
		}
		return names;
	}

	/** Waits, running the services the app starts, until the list shows these rows. */
	protected void waitForRows(final String... names) throws Exception {
		waitFor("the rows " + Arrays.toString(names), new Callable<Boolean>() {
			public Boolean call() throws Exception {
				runStartedServices();
				return rows().equals(Arrays.asList(names));
			}
		});
	}

	protected View row(String name) {
		// Child views exist only for rows on screen, so the adapter position is shifted by the
		// first visible one: if position 3 is first on screen, the row at position 5 is child 2.
		return list().getChildAt(rows().indexOf(name) - list().getFirstVisiblePosition());
	}

	/** The device's part: the view's surface (or video surface) is reported created. */
	protected static void surfaceCreated(CameraView camera) {
		for (int i = 0; i < camera.getChildCount(); i++) {
			if (camera.getChildAt(i) instanceof SurfaceView) {
				ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(camera.getChildAt(i))).getFakeSurfaceHolder();
				// Iterates over a copy, so callbacks that add or remove callbacks inside
				// surfaceCreated do not disturb the loop.
				for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
					callback.surfaceCreated(holder);
				}
			}
		}
	}

	protected void waitForFrames(final CameraView camera) throws Exception {
		waitFor("the first frame", new Callable<Boolean>() {
			public Boolean call() {
				// The camera counts as showing frames once it reports available and its
				// placeholder layout has been removed from it.
				return camera.isAvailable() && camera.findViewById(R.id.placeholderLayout) == null;
			}
		});
	}

	/** Types into the account screen and presses its button, as a person would. */
	protected void submit(View account, String email, String password) {
		EditText emailField = (EditText) account.findViewById(R.id.emailEdit);
		emailField.setText(email);
		((EditText) account.findViewById(R.id.passwordEdit)).setText(password);
		account.findViewById(R.id.login).performClick();
	}

	/** Drags the row's icon as a finger on the overlay would, letting go at (toX, toY) in window coordinates. */
	protected void drag(String from, int toX, int toY) {
		View overlay = shown(tabs).getView().findViewById(R.id.overlay);
		int[] origin = new int[2];
		overlay.getLocationInWindow(origin);
		int[] icon = new int[2];
		row(from).findViewById(R.id.icon).getLocationInWindow(icon);
		long now = SystemClock.uptimeMillis();
		// MotionEvent coordinates are relative to the overlay, so window positions are shifted by
		// its origin, and the press lands 10 pixels inside the icon's corner. With the overlay at
		// (0, 100) and the icon at (20, 300), the press is at (30, 210).
		overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, icon[0] + 10 - origin[0], icon[1] + 10 - origin[1], 0));
		// A single move straight to the target, then a release at the same point 50 ms later.
		overlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, toX - origin[0], toY - origin[1], 0));
		overlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX - origin[0], toY - origin[1], 0));
	}

	/** The fragment the tabs show. */
	protected static Fragment shown(FragmentTabs tabs) {
		return tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	protected static ListView settingsList(FragmentTabs tabs) {
		return (ListView) shown(tabs).getView().findViewById(R.id.listView);
	}

	protected AlertDialog latestAlert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null unless the latest dialog is an AlertDialog still on screen, so a dismissed alert
		// reads as no alert.
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	protected String alertMessage() {
		AlertDialog alert = latestAlert();
		// Reads the platform's message view inside the alert.
		return alert == null ? null : ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
	}

	protected String string(int id) {
		return app().getString(id);
	}

	/**
	 * Indexed by Calendar.MONTH, which counts from 0 for January.
	 */
	protected static final String[] MONTHS = { "January", "February", "March", "April", "May", "June", "July", "August",
			"September", "October", "November", "December" };

	protected void openRecordings() throws Exception {
		signIn();
		start();
		tabs.mTabHost.setCurrentTab(1);
		// These rows come from the server's seed data and must appear in this order.
		waitForRows("Home", "Office", "Storage unit", "Driveway", "Garage");
	}

	protected void openCalendar(String camera) throws Exception {
		// Clicks the row at the camera's adapter position; settle gives the calendar time to
		// appear before the check.
		list().performItemClick(null, rows().indexOf(camera), 0);
		settle();
		assertTrue(shown(tabs) instanceof CalendarFragment);
	}

	protected static String title(Calendar month) {
		// For a Calendar whose MONTH is 2 this gives "March, " followed by the year, the same text
		// R.id.calMonth shows.
		return MONTHS[month.get(Calendar.MONTH)] + ", " + month.get(Calendar.YEAR);
	}

	/** The calendar page showing that month. */
	protected View page(String title) {
		return page(shown(tabs).getView(), title);
	}

	protected static View page(View calendar, String title) {
		// Only pages the pager has already created as children are searched; a month not built yet
		// gives null.
		ViewPager pager = (ViewPager) calendar.findViewById(R.id.calendarPager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (title.equals(((TextView) pager.getChildAt(i).findViewById(R.id.calMonth)).getText().toString())) {
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	protected static final int[] WEEKS = { R.id.firstWeek, R.id.secondWeek, R.id.thirdWeek, R.id.fourthWeek, R.id.fifthWeek, R.id.sixthWeek };

	protected static View dayButton(View page, int day) {
		for (int week : WEEKS) {
			ViewGroup row = (ViewGroup) page.findViewById(week);
			for (int i = 0; i < row.getChildCount(); i++) {
				// Cells that are not visible are skipped, so only a shown cell with that number
				// can match, and the first one found in week order wins.
				if (row.getChildAt(i).getVisibility() == View.VISIBLE && ((TextView) row.getChildAt(i)).getText().toString().equals("" + day)) {
					return row.getChildAt(i);
				}
			}
		}
		return null;
	}

	protected static String day(int daysAgo) {
		GregorianCalendar day = new GregorianCalendar();
		day.add(Calendar.DAY_OF_MONTH, -daysAgo);
		// Today minus daysAgo in dd-MM-yyyy form; daysAgo 0 gives today's date.
		return DateFormat.format("dd-MM-yyyy", day).toString();
	}

	protected List<String> intervalRows() {
		ListView intervals = (ListView) shown(tabs).getView().findViewById(R.id.listView);
		List<String> out = new ArrayList<String>();
		// A list without an adapter gives an empty result.
		for (int i = 0; intervals.getAdapter() != null && i < intervals.getAdapter().getCount(); i++) {
			out.add((String) intervals.getAdapter().getItem(i));
		}
		return out;
	}

	protected void waitForIntervals(final String... expected) throws Exception {
		waitFor("the intervals", new Callable<Boolean>() {
			public Boolean call() {
				// The intervals fragment must be the one shown as well, so a list left on another
				// screen cannot match.
				return shown(tabs) instanceof CalendarIntervalsFragment && intervalRows().equals(java.util.Arrays.asList(expected));
			}
		});
	}

	/** Opens the intervals of the day that many days ago, as tapping it in the calendar does. */
	protected void openDay(int daysAgo) throws Exception {
		final GregorianCalendar day = new GregorianCalendar();
		day.add(Calendar.DAY_OF_MONTH, -daysAgo);
		// One press of previous on the current month's page reaches the month before, so daysAgo
		// may reach no further back than that month. If today is the 3rd, daysAgo 5 falls in the
		// previous month and causes the press.
		if (day.get(Calendar.MONTH) != new GregorianCalendar().get(Calendar.MONTH)) {
			page(title(new GregorianCalendar())).findViewById(R.id.previous).performClick();
		}
		waitFor("the recorded day", new Callable<Boolean>() {
			public Boolean call() {
				View page = page(title(day));
				// Waits until the page is built and that day's button is enabled, which can come
				// later than the page itself.
				return page != null && dayButton(page, day.get(Calendar.DAY_OF_MONTH)).isEnabled();
			}
		});
		dayButton(page(title(day)), day.get(Calendar.DAY_OF_MONTH)).performClick();
	}

	protected RecordFragment openInterval(int position) throws Exception {
		((ListView) shown(tabs).getView().findViewById(R.id.listView)).performItemClick(null, position, 0);
		waitFor("the recording", new Callable<Boolean>() {
			public Boolean call() {
				return shown(tabs) instanceof RecordFragment;
			}
		});
		return (RecordFragment) shown(tabs);
	}

	protected static CameraView recordView(RecordFragment record) {
		// The CameraView is taken as the first child of R.id.cameraWrapper.
		return (CameraView) ((ViewGroup) record.getView().findViewById(R.id.cameraWrapper)).getChildAt(0);
	}

	@After
	public void closeTabs() {
		if (tabsController != null) {
			// Pause, stop and destroy follow the platform's order, so no activity carries over
			// into the next test.
			tabsController.pause().stop().destroy();
		}
	}
}
