/*
 * Tests the camera multiview on a large landscape screen by acting as a user would: clicking list
 * rows, dragging rows onto cells, sending touches through the window and pressing dialog buttons.
 * Every test begins with openMultiview, which signs in, starts the tab activity and returns the
 * CamerasMultiView of the shown tab. The tests read what is in each cell through cell and rely on
 * AppTestCase's settle and waitFor before each assertion. Favourites are checked twice: in the
 * dialog and in the getFavorites reply fetched through standIn. The test that needs the larger
 * grids applies the PaidVersion shadow.
 */
package com.valberia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valberia.android.model.CameraItem;
import com.valberia.android.ui.CameraView;
import com.valberia.android.ui.CamerasMultiView;
import com.welrozo.android.framework.utilities.XMLObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The multiview of a tablet in landscape, and its favourites. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class MultiviewTest extends AppTestCase {

	/**
	 * The five top-level rows are awaited so the camera list is loaded before the grid is looked
	 * up. The cast assumes that R.id.cameras in the shown tab's fragment is a CamerasMultiView.
	 */
	private CamerasMultiView openMultiview() throws Exception {
		signIn();
		start();
		waitForRows("Home", "Office", "Storage unit", "Driveway", "Garage");
		return (CamerasMultiView) shown(tabs).getView().findViewById(R.id.cameras);
	}

	/**
	 * The position indexes getCameras() directly, so an empty cell reads as null. In a 2x2 grid, 0
	 * is the top-left cell and 1 is the top-right cell, as dragToCell lays them out.
	 */
	private String cell(CamerasMultiView cells, int position) {
		CameraItem camera = cells.getCameras()[position];
		return camera == null ? null : camera.getName();
	}

	/**
	 * The view is looked up in whichever tab fragment is shown at the time of the click. The
	 * settle call lets posted work run before the caller asserts.
	 */
	private void click(int id) throws Exception {
		shown(tabs).getView().findViewById(id).performClick();
		settle();
	}

	/** Drags the row's icon over the overlay and lets go over the middle of the cell. */
	private void dragToCell(String row, CamerasMultiView cells, int position) throws Exception {
		// Window coordinates are used because drag releases at a point measured against the same
		// window as the grid.
		int[] grid = new int[2];
		cells.getLocationInWindow(grid);
		// The grid has side cells to a row: 1 only for cell 0 in SINGLE mode, and 2 otherwise. For
		// example, with the grid at (100, 50), 800 wide and 600 high, cell 1 of a 2x2 grid is
		// released at x = 100 + 400*1 + 200 = 700 and y = 50 + 300*0 + 150 = 200.
		int side = position < 1 && cells.getMode() == CamerasMultiView.Mode.SINGLE ? 1 : 2;
		drag(row, grid[0] + cells.getWidth() / side * (position % side) + cells.getWidth() / side / 2,
				grid[1] + cells.getHeight() / side * (position / side) + cells.getHeight() / side / 2);
	}

	/** A finger's tap at the centre of the view, dispatched through the window as a touch goes. */
	private void tap(View view) throws Exception {
		// The position comes from getLocationInWindow so that it matches the decor view that
		// receives the events.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		View window = tabs.getWindow().getDecorView();
		long now = SystemClock.uptimeMillis();
		// DOWN and UP land on the same point 50 ms apart, so the window sees a short press with no
		// movement.
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	@Test
	public void tappedCameraPlaysInTheSingleCellWithItsRateInfo() throws Exception {
		CamerasMultiView cells = openMultiview();
		// The row index is looked up by name, so the test does not depend on the order of the
		// rows.
		list().performItemClick(null, rows().indexOf("Garage"), 0);
		settle();
		// Tapping a camera keeps the multiview fragment on screen instead of opening another
		// screen, and the camera plays in cell 0.
		assertTrue(shown(tabs) instanceof CamerasFragment);
		assertEquals("Garage", cell(cells, 0));
		final CameraView camera = cells.getCameraView(cells.getCameras()[0]);
		// The camera view gets its surface before the test waits for frames to arrive.
		surfaceCreated(camera);
		waitForFrames(camera);
		final TextView info = (TextView) camera.getInfoPanel().findViewById(R.id.cameraInfo);
		waitFor("the frame rate", new Callable<Boolean>() {
			public Boolean call() {
				// Both numbers must be positive integers with no leading zero. For example, "12
				// fps, 340 kbit/s" matches, while "0 fps, 0 kbit/s" keeps the wait going.
				return info.getText().toString().matches("[1-9]\\d* fps, [1-9]\\d* kbit/s");
			}
		});
		// Once a camera is playing in the single cell, the up control is enabled.
		assertTrue(shown(tabs).getView().findViewById(R.id.cameraControls).findViewById(R.id.up).isEnabled());

		// Free build: the larger grids stay behind the upgrade.
		click(R.id.button2);
		assertEquals(string(R.string.only_for_paid_version_would_you_like_to_upgrade), alertMessage());
		assertEquals(CamerasMultiView.Mode.SINGLE, cells.getMode());
	}

	/**
	 * Without the shadow, button2 only offers the upgrade, as the previous test shows.
	 */
	@Test
	@Config(shadows = PaidVersion.class)
	public void paidGridTakesDroppedCamerasSwapsRemovesAndKeepsTheLayout() throws Exception {
		CamerasMultiView cells = openMultiview();
		click(R.id.button2);
		assertEquals(CamerasMultiView.Mode.FOUR, cells.getMode());
		// Both drags land on empty cells, so each camera simply takes the cell it was dropped on.
		dragToCell("Garage", cells, 0);
		dragToCell("Driveway", cells, 1);
		assertEquals("Garage", cell(cells, 0));
		assertEquals("Driveway", cell(cells, 1));
		// Dropping Garage on the cell that Driveway holds swaps the two cameras, so Driveway moves
		// to cell 0.
		dragToCell("Garage", cells, 1);
		assertEquals("Driveway", cell(cells, 0));
		assertEquals("Garage", cell(cells, 1));

		// The top-right cell, selected, is removed by its own button, which nothing covers.
		CameraView topRight = cells.getCameraView(cells.getCameras()[1]);
		// The first tap selects the cell. The second tap presses the delete button in its info
		// panel.
		tap(topRight);
		tap(topRight.getInfoPanel().findViewById(R.id.delete));
		assertNull(cell(cells, 1));
		// Removing a camera leaves the action bar showing.
		assertTrue(tabs.getActionBar().isShowing());

		// The layout comes back on the next start, and the demo cameras keep their own.
		tabsController.pause().stop().destroy();
		// A fresh start after destroy must restore FOUR mode and the cells from the saved layout.
		cells = openMultiview();
		assertEquals(CamerasMultiView.Mode.FOUR, cells.getMode());
		assertEquals("Driveway", cell(cells, 0));
		assertNull(cell(cells, 1));
		// The demo multiview's first cell stays empty, so the saved layout is not copied into it.
		assertNull(app().getDemoMultiview().getCameras()[0]);

		// A double tap on a cell plays that camera alone.
		int[] at = new int[2];
		CameraView driveway = cells.getCameraView(cells.getCameras()[0]);
		driveway.getLocationInWindow(at);
		View window = tabs.getWindow().getDecorView();
		long now = SystemClock.uptimeMillis();
		// The two taps come 150 ms apart at the cell's centre, so they count as a double tap on
		// that cell. The centre uses integer division here, unlike the float centre in tap.
		for (long tap : new long[] { now, now + 150 }) {
			window.dispatchTouchEvent(MotionEvent.obtain(tap, tap, MotionEvent.ACTION_DOWN, at[0] + driveway.getWidth() / 2, at[1] + driveway.getHeight() / 2, 0));
			window.dispatchTouchEvent(MotionEvent.obtain(tap, tap + 50, MotionEvent.ACTION_UP, at[0] + driveway.getWidth() / 2, at[1] + driveway.getHeight() / 2, 0));
		}
		// The mode is read only after settle, so any work the double tap posted has run.
		settle();
		assertEquals(CamerasMultiView.Mode.SINGLE, cells.getMode());
		assertEquals("Driveway", cell(cells, 0));
	}

	@Test
	public void fullScreenHidesTheListAndBarUntilPressedAgainOrBack() throws Exception {
		openMultiview();
		View list = shown(tabs).getView().findViewById(R.id.listWrapper);
		// Each press of the fullscreen button flips the action bar and the list wrapper together.
		click(R.id.fullscreen);
		assertFalse(tabs.getActionBar().isShowing());
		assertEquals(View.GONE, list.getVisibility());
		click(R.id.fullscreen);
		assertTrue(tabs.getActionBar().isShowing());
		assertEquals(View.VISIBLE, list.getVisibility());
		click(R.id.fullscreen);
		// Back while in fullscreen restores both the bar and the list.
		tabs.onBackPressed();
		settle();
		assertTrue(tabs.getActionBar().isShowing());
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	private Dialog openFavorites() throws Exception {
		click(R.id.favoritesBtn);
		// The dialog is taken right after the click, but its list view is awaited because the
		// favourites fill in later.
		final Dialog dialog = ShadowDialog.getLatestDialog();
		waitFor("the favourites", new Callable<Boolean>() {
			public Boolean call() {
				return dialog.findViewById(R.id.listView) != null;
			}
		});
		return dialog;
	}

	/**
	 * There is no settle here, so each caller checks the toast, alert or server state itself.
	 */
	private void save(Dialog dialog, String name) {
		((EditText) dialog.findViewById(R.id.name)).setText(name);
		dialog.findViewById(R.id.add).performClick();
	}

	private XMLObject favorites() throws Exception {
		// This returns the Favorites element of the server's reply for the current user and
		// session.
		return standIn("account/getFavorites?user_id=" + app().getUser().getUserId() + "&session_id=" + app().getUser().getSessionId()).get("Favorites");
	}

	@Test
	public void favouritesSaveApplyAndDeleteLayouts() throws Exception {
		final CamerasMultiView cells = openMultiview();
		list().performItemClick(null, rows().indexOf("Garage"), 0);
		Dialog dialog = openFavorites();
		// A name of only a space is rejected with a toast.
		save(dialog, " ");
		assertEquals(string(R.string.please_enter_favorite_name), ShadowToast.getTextOfLatestToast());
		// A name containing '<' is rejected with an alert. The alert is dismissed so that the next
		// alertMessage reads a new one.
		save(dialog, "Bad<name");
		assertEquals(string(R.string.favorite_name_contains_illegal_characters), alertMessage());
		latestAlert().dismiss();
		save(dialog, "Front");
		waitFor("the favourite saved", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return favorites().size() == 1;
			}
		});
		// The saved layout stores the camera id 100 in its first View. The push tests in PaidTest
		// name camera 100 Garage.
		assertEquals("100", favorites().get(0).get("View").getValue("CameraId"));

		// Driveway replaces Garage first, so that applying the favourite visibly restores Garage
		// and closes the dialog.
		list().performItemClick(null, rows().indexOf("Driveway"), 0);
		assertEquals("Driveway", cell(cells, 0));
		dialog = openFavorites();
		ListView saved = (ListView) dialog.findViewById(R.id.listView);
		assertEquals(1, saved.getAdapter().getCount());
		saved.performItemClick(null, 0, 0);
		assertEquals("Garage", cell(cells, 0));
		assertFalse(dialog.isShowing());

		dialog = openFavorites();
		saved = (ListView) dialog.findViewById(R.id.listView);
		// getView builds a fresh row for position 0 so its delete button can be clicked. The
		// positive button of the alert that follows confirms the deletion.
		saved.getAdapter().getView(0, null, saved).findViewById(R.id.delete).performClick();
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The anonymous Callable needs a final local, because saved is reassigned above.
		final ListView shownList = saved;
		waitFor("the favourite deleted", new Callable<Boolean>() {
			public Boolean call() {
				return shownList.getAdapter().getCount() == 0;
			}
		});
		assertEquals(0, favorites().size());
	}
}
