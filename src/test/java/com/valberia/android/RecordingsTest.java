/*
 * Tests the recordings tab on the default phone configuration; one tablet test overrides it. The
 * areas covered are the calendar of recorded days, search by date and time, the interval list and
 * playback. The expected days come from the server's getDaysWithRecordings reply and are compared
 * with the enabled day buttons on the calendar page. Searches set the picker dialogs through pick.
 * The tests move between screens with helpers inherited from AppTestCase, such as openCalendar,
 * openDay and openInterval.
 */
package com.valberia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valberia.android.ui.CameraView;
import com.welrozo.android.framework.utilities.XMLObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TreeSet;
import java.util.concurrent.Callable;

/** The recordings tab on a phone: calendar, search, intervals and playback. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest extends AppTestCase {
	/** The day buttons of the page that can be pressed. */
	private static TreeSet<Integer> enabledDays(View page) {
		// The loop runs over each week row in WEEKS. A button counts only if it is both visible
		// and enabled, and its label is parsed as the day number. The TreeSet sorts and removes
		// duplicates, so equals compares the days regardless of order.
		TreeSet<Integer> days = new TreeSet<Integer>();
		for (int week : WEEKS) {
			ViewGroup row = (ViewGroup) page.findViewById(week);
			for (int i = 0; i < row.getChildCount(); i++) {
				if (row.getChildAt(i).getVisibility() == View.VISIBLE && row.getChildAt(i).isEnabled()) {
					days.add(Integer.parseInt(((TextView) row.getChildAt(i)).getText().toString()));
				}
			}
		}
		return days;
	}

	private String keys() {
		// The leading '&' lets this follow other query parameters.
		return "&user_id=" + app().getUser().getUserId() + "&session_id=" + app().getUser().getSessionId();
	}

	/** The days of the month that the stand-in has recordings of, for the camera. */
	private TreeSet<Integer> recordedDays(String cameraId, Calendar month) throws Exception {
		TreeSet<Integer> days = new TreeSet<Integer>();
		for (XMLObject record : standIn("motrec/getDaysWithRecordings?camera_id=" + cameraId + keys()).get("Recordings")) {
			// Each date splits on '-' into day, month and year. The month is one-based, so it is
			// compared with Calendar.MONTH + 1. Only days in the given month and year are kept.
			String[] date = record.getParameter("date").split("-");
			if (Integer.parseInt(date[1]) == month.get(Calendar.MONTH) + 1 && Integer.parseInt(date[2]) == month.get(Calendar.YEAR)) {
				days.add(Integer.parseInt(date[0]));
			}
		}
		return days;
	}

	@Test
	public void calendarEnablesRecordedDaysIncludingANewRecordingAndPagesMonths() throws Exception {
		openRecordings();
		// A recording is triggered now, so today must be among the enabled days (asserted below).
		assertFalse(standIn("motrec/triggerRecording?camera_id=100" + keys()).isError());
		openCalendar("Garage");
		final GregorianCalendar now = new GregorianCalendar();
		final TreeSet<Integer> expected = recordedDays("100", now);
		assertTrue(expected.contains(now.get(Calendar.DAY_OF_MONTH)));
		waitFor("the recorded days", new Callable<Boolean>() {
			public Boolean call() {
				return enabledDays(page(title(now))).equals(expected);
			}
		});

		// previous pages back one month, and its days are checked against the server's days for
		// that month.
		page(title(now)).findViewById(R.id.previous).performClick();
		settle();
		GregorianCalendar before = new GregorianCalendar();
		before.add(Calendar.MONTH, -1);
		assertEquals(recordedDays("100", before), enabledDays(page(title(before))));
	}

	@Test
	public void cameraWithoutRecordingsCannotSearch() throws Exception {
		openRecordings();
		// Opening Home shows its cameras, Front door and Garden.
		list().performItemClick(null, rows().indexOf("Home"), 0);
		waitForRows("Front door", "Garden");
		openCalendar("Front door");
		// The button is awaited because it is disabled only once the camera turns out to have no
		// recordings.
		final View search = shown(tabs).getView().findViewById(R.id.searchBtn);
		waitFor("search disabled", new Callable<Boolean>() {
			public Boolean call() {
				return !search.isEnabled();
			}
		});
		assertFalse(shown(tabs).getView().findViewById(R.id.date).isEnabled());
		assertFalse(shown(tabs).getView().findViewById(R.id.time).isEnabled());
	}

	private void pick(int daysAgo, int hour, int minute) throws Exception {
		GregorianCalendar day = new GregorianCalendar();
		// The day counts back from today, so the months and years roll over as needed.
		// Calendar.MONTH is zero-based, as updateDate expects.
		day.add(Calendar.DAY_OF_MONTH, -daysAgo);
		shown(tabs).getView().findViewById(R.id.date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shown(tabs).getView().findViewById(R.id.time).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(hour, minute);
		time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	@Test
	public void searchOpensTheIntervalsWithinHalfAnHourOrSaysNone() throws Exception {
		openRecordings();
		openCalendar("Garage");
		settle();
		// Nine o'clock three days ago finds the interval starting at 08:30, exactly half an hour
		// earlier. At 09:02 the interval ending at 08:31 falls more than half an hour away, so
		// none is found.
		pick(3, 9, 0);
		assertEquals(day(3), ((TextView) shown(tabs).getView().findViewById(R.id.date)).getText().toString());
		// The time shows as two-digit hours and minutes with spaced colons.
		assertEquals("09 : 00", ((TextView) shown(tabs).getView().findViewById(R.id.time)).getText().toString());
		shown(tabs).getView().findViewById(R.id.searchBtn).performClick();
		waitForIntervals(day(3) + " 08:30:00 - 08:31:00");

		// Back returns from the intervals to the search screen.
		tabs.onBackPressed();
		settle();
		pick(3, 9, 2);
		shown(tabs).getView().findViewById(R.id.searchBtn).performClick();
		waitFor("no intervals", new Callable<Boolean>() {
			public Boolean call() {
				return string(R.string.no_intervals_was_found).equals(alertMessage());
			}
		});

		// A day without recordings says so too.
		latestAlert().dismiss();
		pick(2, 9, 0);
		shown(tabs).getView().findViewById(R.id.searchBtn).performClick();
		waitFor("no intervals that day", new Callable<Boolean>() {
			public Boolean call() {
				return string(R.string.no_intervals_was_found).equals(alertMessage());
			}
		});
	}

	@Test
	public void intervalsListTheDayAndOpenFromTheirServer() throws Exception {
		openRecordings();
		openCalendar("Garage");
		openDay(1);
		waitForIntervals(day(1) + " 10:00:00 - 10:02:00", day(1) + " 12:00:00 - 12:01:00", day(1) + " 15:00:00 - ");
		((ListView) shown(tabs).getView().findViewById(R.id.listView)).performItemClick(null, 2, 0);
		assertEquals(string(R.string.stream_not_available), alertMessage());
		latestAlert().dismiss();

		// The second interval names a server: its address comes from getServerInfo.
		RecordFragment record = openInterval(1);
		// The stream host comes from the server's getServerInfo reply, not from the URL the app
		// called.
		assertTrue(recordView(record).getUrl().startsWith("http://api.service.example:8080/stream/jpeg/recording/?date=" + day(1) + "%2012:00:00&camera_id=100"));
	}

	@Test
	public void storageUnitCameraPlaysFromTheStorageUnit() throws Exception {
		openRecordings();
		list().performItemClick(null, rows().indexOf("Storage unit"), 0);
		waitForRows("Yard");
		// The session has expired: the storage unit's calls sign in again and are retried there.
		app().getUser().get("SessionId").set("stale");
		openCalendar("Yard");
		openDay(1);
		waitForIntervals(day(1) + " 11:00:00 - 11:01:00");
		// Storage unit cameras stream from the storage unit's own host.
		assertTrue(recordView(openInterval(0)).getUrl().startsWith("http://lsu.service.example:8080/stream/jpeg/recording/"));
	}

	@Test
	public void playbackFollowsTheStreamSeeksAndStopsAtTheEnd() throws Exception {
		openRecordings();
		openCalendar("Garage");
		openDay(1);
		waitForIntervals(day(1) + " 10:00:00 - 10:02:00", day(1) + " 12:00:00 - 12:01:00", day(1) + " 15:00:00 - ");
		RecordFragment record = openInterval(0);
		final SeekBar bar = (SeekBar) record.getView().findViewById(R.id.seekBar);
		// The bar counts milliseconds, so the two-minute interval from 10:00 to 10:02 gives
		// 120000.
		assertEquals(120000, bar.getMax());
		// On the first interval, prev is disabled.
		assertFalse(record.getView().findViewById(R.id.prev).isEnabled());
		assertTrue(record.getView().findViewById(R.id.next).isEnabled());
		CameraView camera = recordView(record);
		surfaceCreated(camera);
		waitFor("the bar to follow the frames", new Callable<Boolean>() {
			public Boolean call() {
				return bar.getProgress() > 0;
			}
		});

		// The user drags the bar to the middle and lets go: the stream reopens there.
		SeekBar.OnSeekBarChangeListener user = shadowOf(bar).getOnSeekBarChangeListener();
		// Calling the listener around setProgress imitates a user's drag, so the view treats the
		// change as a seek.
		user.onStartTrackingTouch(bar);
		bar.setProgress(100000);
		user.onStopTrackingTouch(bar);
		// 100000 ms is 1 min 40 s after 10:00:00, so the stream reopens at 10:01:40.
		assertTrue(camera.getUrl().contains("?date=" + day(1) + "%2010:01:40&"));
		waitFor("the end of the recording", new Callable<Boolean>() {
			public Boolean call() {
				return bar.getProgress() == bar.getMax();
			}
		});

		record.getView().findViewById(R.id.next).performClick();
		assertTrue(camera.getUrl().contains("?date=" + day(1) + "%2012:00:00&"));
		// The next interval, from 12:00 to 12:01, gives a 60000 ms bar. Next is then disabled,
		// since the third interval has no end time.
		assertEquals(60000, bar.getMax());
		assertTrue(record.getView().findViewById(R.id.prev).isEnabled());
		assertFalse(record.getView().findViewById(R.id.next).isEnabled());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletPlaysBesideTheListAndFullScreenHidesIt() throws Exception {
		signIn();
		start();
		// On a tablet, tab 1 holds the list, with the calendar in camerasWrapper beside it.
		tabs.mTabManager.setTab(1);
		waitForRows("Home", "Office", "Storage unit", "Driveway", "Garage");
		View hint = shown(tabs).getView().findViewById(R.id.hint);
		list().performItemClick(null, rows().indexOf("Garage"), 0);
		settle();
		// The hint in the side pane disappears once a camera is chosen.
		assertEquals(View.GONE, hint.getVisibility());
		final android.support.v4.app.FragmentManager fragments = tabs.getSupportFragmentManager();
		final GregorianCalendar day = new GregorianCalendar();
		day.add(Calendar.DAY_OF_MONTH, -3);
		waitFor("the recorded day", new Callable<Boolean>() {
			public Boolean call() {
				// The page is null until the calendar has loaded, so both the page and its day
				// button are checked.
				View page = page(fragments.findFragmentById(R.id.camerasWrapper).getView(), title(day));
				return page != null && dayButton(page, day.get(Calendar.DAY_OF_MONTH)).isEnabled();
			}
		});
		dayButton(page(fragments.findFragmentById(R.id.camerasWrapper).getView(), title(day)), day.get(Calendar.DAY_OF_MONTH)).performClick();
		waitFor("the intervals", new Callable<Boolean>() {
			public Boolean call() {
				View intervals = fragments.findFragmentById(R.id.camerasWrapper).getView().findViewById(R.id.listView);
				// The instanceof check also covers the null case while the intervals are still
				// loading.
				return intervals instanceof ListView && ((ListView) intervals).getAdapter() != null;
			}
		});
		((ListView) fragments.findFragmentById(R.id.camerasWrapper).getView().findViewById(R.id.listView)).performItemClick(null, 0, 0);
		settle();
		// The record screen replaces the calendar in the same wrapper, and its fullscreen button
		// hides the list and the action bar.
		View record = fragments.findFragmentById(R.id.camerasWrapper).getView();
		View list = shown(tabs).getView().findViewById(R.id.listWrapper);
		assertEquals(View.VISIBLE, list.getVisibility());
		record.findViewById(R.id.fullscreen).performClick();
		settle();
		assertEquals(View.GONE, list.getVisibility());
		assertFalse(tabs.getActionBar().isShowing());
		record.findViewById(R.id.fullscreen).performClick();
		settle();
		assertEquals(View.VISIBLE, list.getVisibility());
	}
}
