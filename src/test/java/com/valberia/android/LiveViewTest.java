/*
 * Checks the live view of a camera opened from the list: frames arriving and enabling controls,
 * the not-available message, H.264 through VideoView with its fallback to MJPEG, and the PTZ,
 * pinch, record, output and save controls. openCamera walks the list by name to CameraFragment and
 * returns the CameraView in its wrapper. playGarage adds the surface and frame wait that the
 * control tests need before the buttons work. Effects on the service are read back over HTTP:
 * moves() for camera movements, standIn queries for recordings and outputs.
 */
package com.valberia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.valberia.android.ui.CameraView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

/** Live view on a phone in portrait, CameraFragment over the stand-in's streams, and its controls. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest extends AppTestCase {

	/** Opens my cameras and taps the folders, then the camera; returns the CameraFragment's camera view. */
	protected CameraView openCamera(String... path) throws Exception {
		signIn();
		start();
		// Each name waits for its row, calling runStartedServices on every poll, before the click
		// that opens it; successive names go one folder deeper, and the last opens the camera.
		for (final String name : path) {
			waitFor("the row " + name, new Callable<Boolean>() {
				public Boolean call() throws Exception {
					runStartedServices();
					return rows().contains(name);
				}
			});
			list().performItemClick(null, rows().indexOf(name), 0);
		}
		settle();
		assertTrue(shown(tabs) instanceof CameraFragment);
		// The CameraView is the first child of the cameraWrapper view.
		return (CameraView) ((ViewGroup) shown(tabs).getView().findViewById(R.id.cameraWrapper)).getChildAt(0);
	}

	/** Opens Garage with its stream playing. */
	private CameraView playGarage() throws Exception {
		CameraView camera = openCamera("Garage");
		surfaceCreated(camera);
		waitForFrames(camera);
		return camera;
	}

	protected View control(int id) {
		// Searches only inside the controls container of the shown fragment.
		return shown(tabs).getView().findViewById(R.id.controls).findViewById(id);
	}

	@Test
	public void mjpegStreamShowsFramesAndEnablesTheSupportedControls() throws Exception {
		CameraView camera = openCamera("Garage");
		// Up stays disabled until frames arrive.
		assertFalse(control(R.id.up).isEnabled());
		surfaceCreated(camera);
		waitForFrames(camera);
		assertTrue(control(R.id.up).isEnabled());
		assertTrue(control(R.id.zoom_in).isEnabled());
		assertTrue(control(R.id.io).isEnabled());
		assertTrue(control(R.id.record).isEnabled());
		assertEquals(View.VISIBLE, shown(tabs).getView().findViewById(R.id.logobar).getVisibility());
		// Each button of the row is as wide as a finger and lies on the screen.
		View screen = tabs.getWindow().getDecorView();
		// 48 times the display density gives the minimum width in pixels; at density 2 a button
		// must be at least 96 pixels wide.
		for (int id : new int[] { R.id.up, R.id.down, R.id.left, R.id.right, R.id.zoom_in, R.id.zoom_out, R.id.record, R.id.io, R.id.save }) {
			int[] at = new int[2];
			control(id).getLocationInWindow(at);
			assertTrue(control(id).getWidth() >= 48 * app().getResources().getDisplayMetrics().density && at[0] >= 0
					&& at[0] + control(id).getWidth() <= screen.getWidth() && at[1] + control(id).getHeight() <= screen.getHeight());
		}

		// Leaving the camera puts the phone's orientation limit back.
		tabs.onBackPressed();
		settle();
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, tabs.getRequestedOrientation());
	}

	@Test
	public void unavailableCameraShowsNotAvailable() throws Exception {
		// Garden is reached through the Home folder.
		CameraView camera = openCamera("Home", "Garden");
		surfaceCreated(camera);
		final TextView message = (TextView) camera.findViewById(R.id.placeholderMessage);
		waitFor("the placeholder message", new Callable<Boolean>() {
			public Boolean call() {
				return message.getVisibility() == View.VISIBLE && message.getText().toString().equals(string(R.string.stream_not_available));
			}
		});
		// Save stays disabled when no stream plays.
		assertFalse(control(R.id.save).isEnabled());
	}

	@Test
	public void h264GoesToTheVideoViewAndFallsBackToMjpeg() throws Exception {
		final CameraView camera = openCamera("Driveway");
		VideoView video = camera.getVideoView();
		surfaceCreated(camera);
		settle();
		// The VideoView gets an RTSP path for camera 101 on the API host.
		assertTrue(shadowOf(video).getVideoPath().startsWith("rtsp://api.service.example:6554/rtsp/open?camera_id=101"));

		// The device's player reports it is prepared, then that it failed.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		assertTrue(camera.isAvailable());
		assertTrue(control(R.id.zoom_in).isEnabled());
		// The error switches the camera to motion JPEG, with its URL now the live JPEG stream of
		// the same camera.
		shadowOf(video).getOnErrorListener().onError(null, 1, 0);
		assertTrue(camera.getMotionJpeg());
		assertTrue(camera.getUrl().contains("stream/jpeg/live/?camera_id=101"));
		// A fresh surface is needed before the MJPEG frames start.
		surfaceCreated(camera);
		waitForFrames(camera);
	}

	/** The moves the stand-in was asked for, for the camera. */
	private static String moves(String cameraId) throws Exception {
		// Reads a single line of the moves recorded for the camera, or an empty string if there
		// are none; callers compare its end as a comma-separated list.
		java.util.Scanner in = new java.util.Scanner(new java.net.URL("http://127.0.0.1:8080/stub/moves?camera_id=" + cameraId).openStream(), "UTF-8");
		String out = in.hasNextLine() ? in.nextLine() : "";
		in.close();
		return out;
	}

	private void waitForMoves(final String what, final String ending) throws Exception {
		// Fixed to camera 100, the id the tree gives Garage.
		waitFor(what, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return moves("100").endsWith(ending);
			}
		});
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A single-pointer event with down time and event time both now, sent through
		// dispatchTouchEvent so the view's touch handling sees it.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/**
	 * Both fingers lie at y=100, at 160 minus and plus spread; spread 120 puts them at 40 and 280,
	 * 240 pixels apart.
	 */
	private static MotionEvent twoFingers(long down, int action, float spread) {
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i].x = 160 + (i == 0 ? -spread : spread);
			coords[i].y = 100;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	@Test
	public void ptzRepeatsWhileHeldAndSendsPressesMadeMeanwhileAfter() throws Exception {
		CameraView camera = playGarage();
		touch(control(R.id.up), MotionEvent.ACTION_DOWN, 5, 5);
		// Holding up makes the move repeat until at least three Ups are recorded.
		waitForMoves("repeated moves up", "Up,Up,Up");
		// Down is pressed and released while Up is still held; once Up is let go, the queued Down
		// is sent once, so the record ends Up,Down.
		touch(control(R.id.down), MotionEvent.ACTION_DOWN, 5, 5);
		touch(control(R.id.down), MotionEvent.ACTION_UP, 5, 5);
		touch(control(R.id.up), MotionEvent.ACTION_UP, 5, 5);
		waitForMoves("the queued move down", "Up,Down");
		settle();
		// After settling, no further Up repeats follow the Down.
		assertTrue(moves("100").endsWith("Up,Down"));
	}

	@Test
	public void pinchZoomsOneStepAndTapCentres() throws Exception {
		CameraView camera = playGarage();
		long down = SystemClock.uptimeMillis();
		// One finger goes down at x=40, the second joins with spread 120, then the spread shrinks
		// from 110 to 40 in steps of 10; this pinch together must give a single zoom out.
		camera.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 40, 100, 0));
		camera.onTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 120));
		for (int spread = 110; spread >= 40; spread -= 10) {
			camera.onTouchEvent(twoFingers(down, MotionEvent.ACTION_MOVE, spread));
		}
		// Pointer index 1 in the index bits lifts the second finger.
		camera.onTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40));
		camera.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 120, 100, 0));
		waitForMoves("the zoom out", "Out");

		touch(camera, MotionEvent.ACTION_DOWN, 100, 80);
		touch(camera, MotionEvent.ACTION_UP, 100, 80);
		// A tap at 100,80 becomes a centre request carrying the tap's position and the view's
		// size, after the single Out.
		waitForMoves("the move to centre", "Out,Center 100,80 of " + camera.getWidth() + "x" + camera.getHeight());
	}

	@Test
	public void recordAsksThenTriggersARecording() throws Exception {
		CameraView camera = playGarage();
		control(R.id.record).performClick();
		assertEquals(string(R.string.the_next_60_seconds_will_be_recorded), alertMessage());
		latestAlert().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		// Recording days come back as dd-MM-yyyy dates; polling ends when today's date is listed.
		final String today = android.text.format.DateFormat.format("dd-MM-yyyy", new java.util.Date()).toString();
		waitFor("today's recording", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				for (com.welrozo.android.framework.utilities.XMLObject day : standIn("motrec/getDaysWithRecordings?camera_id=100&user_id="
						+ app().getUser().getUserId() + "&session_id=" + app().getUser().getSessionId()).get("Recordings")) {
					if (today.equals(day.getParameter("date"))) {
						return true;
					}
				}
				return false;
			}
		});
	}

	@Test
	public void outputsDialogSetsAnOutputAndRevertsARefusedOne() throws Exception {
		CameraView camera = playGarage();
		control(R.id.io).performClick();
		final android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// The dialog's list arrives after the service answers, so its content is polled for a
		// ListView.
		waitFor("the outputs", new Callable<Boolean>() {
			public Boolean call() {
				return dialog.findViewById(android.R.id.content) != null && ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0) instanceof ListView;
			}
		});
		ListView outputs = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(3, outputs.getAdapter().getCount());
		final CheckBox first = (CheckBox) outputs.getAdapter().getView(0, null, outputs);
		final CheckBox locked = (CheckBox) outputs.getAdapter().getView(2, null, outputs);
		assertFalse(first.isChecked());
		first.performClick();
		waitFor("output 1 high", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return output("1").equals("high");
			}
		});
		// The third output is refused by the service: its box flips on press and must turn
		// unchecked again, output 3 stays low, and output 1 keeps its change.
		locked.performClick();
		waitFor("the refused box to revert", new Callable<Boolean>() {
			public Boolean call() {
				return !locked.isChecked();
			}
		});
		assertEquals("low", output("3"));
		assertTrue(first.isChecked());
	}

	/**
	 * Returns the text of the Outputs child whose id parameter matches, or null if none does.
	 */
	private String output(String id) throws Exception {
		for (com.welrozo.android.framework.utilities.XMLObject o : standIn("io/getOutputStatus?camera_id=100&user_id=" + app().getUser().getUserId()
				+ "&session_id=" + app().getUser().getSessionId()).get("Outputs")) {
			if (id.equals(o.getParameter("id"))) {
				return o.get();
			}
		}
		return null;
	}

	@Test
	public void saveWritesTheSnapshotIntoPicturesOrSaysStorageIsMissing() throws Exception {
		CameraView camera = playGarage();
		// The device's storage card is there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		control(R.id.save).performClick();
		waitFor("the saved dialog", new Callable<Boolean>() {
			public Boolean call() {
				return string(R.string.image_saved_in_your_image_gallery).equals(alertMessage());
			}
		});
		File[] pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
		// Exactly one file must be in Pictures, named with the app name plus _snapshot and over
		// 1000 bytes, so it holds real image data.
		assertEquals(1, pictures.length);
		assertTrue(pictures[0].getName().startsWith(string(R.string.app_name) + "_snapshot"));
		assertTrue(pictures[0].length() > 1000);

		latestAlert().dismiss();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		control(R.id.save).performClick();
		// With storage unmounted the error alert appears at once, without waiting.
		assertEquals(string(R.string.sd_mount_error), alertMessage());
	}
}
