/*
 * Drives the camera list tab under Robolectric. Each test goes through openMyCameras, which signs
 * in, keeps the activity from start() in tabs and waits for the five root rows. The tests then
 * check row icons and active markers, opening a folder and going back, the text filter, and how a
 * CamerasService error broadcast turns into an alert. Back presses and broadcasts go through tabs,
 * so openMyCameras must run first.
 */
package com.valberia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.valberia.android.utilities.CamerasService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CameraListTest extends AppTestCase {
	private void openMyCameras() throws Exception {
		signIn();
		tabs = start();
		waitForRows("Home", "Office", "Storage unit", "Driveway", "Garage");
	}

	@Test
	public void listShowsFoldersThenCamerasWithSnapshotsAvailabilityAndStorageUnit() throws Exception {
		openMyCameras();
		final ImageView garage = (ImageView) row("Garage").findViewById(R.id.icon);
		// The snapshot arrives asynchronously, so the icon is polled until it holds a
		// BitmapDrawable whose bitmap is 320 pixels wide.
		waitFor("the snapshot", new Callable<Boolean>() {
			public Boolean call() {
				return garage.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) garage.getDrawable()).getBitmap().getWidth() == 320;
			}
		});
		assertTrue(row("Garage").findViewById(R.id.active).isEnabled());
		assertEquals(View.VISIBLE, row("Garage").findViewById(R.id.active).getVisibility());
		assertEquals(View.GONE, row("Home").findViewById(R.id.active).getVisibility());
		// getCreatedFromResId tells which drawable resource the icon came from, which is how the
		// storage unit icon is told apart from the folder icon.
		assertEquals(R.drawable.icon_lsu, shadowOf(((ImageView) row("Storage unit").findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.icon_folder, shadowOf(((ImageView) row("Home").findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

		// The next start shows the stored list before the service answers.
		tabsController.pause().stop().destroy();
		tabs = start();
		assertEquals(5, rows().size());
	}

	@Test
	public void foldersOpenAndBackGoesUp() throws Exception {
		openMyCameras();
		// The position passed is the row's index in rows(), so the click follows whatever order
		// the list currently shows.
		list().performItemClick(null, rows().indexOf("Home"), 0);
		waitForRows("Front door", "Garden");
		// Garden's active view exists but is disabled, unlike Garage's at the root.
		assertFalse(row("Garden").findViewById(R.id.active).isEnabled());
		tabs.onBackPressed();
		waitForRows("Home", "Office", "Storage unit", "Driveway", "Garage");
	}

	@Test
	public void filterListsMatchingCamerasFromAllFolders() throws Exception {
		openMyCameras();
		((android.widget.EditText) shown(tabs).getView().findViewById(R.id.filter)).setText("gar");
		// "gar" matches Garden inside Home and Garage at the root, and nothing else, so the filter
		// searches every folder.
		assertEquals(Arrays.asList("Garden", "Garage"), rows());
	}

	@Test
	public void serviceErrorShowsItsMessage() throws Exception {
		openMyCameras();
		// The action and the extra key are both CamerasService.ERROR, and the extra carries the
		// exact text the alert must show.
		tabs.sendBroadcast(new Intent(CamerasService.ERROR).putExtra(CamerasService.ERROR, "Tree unavailable"));
		settle();
		assertEquals("Tree unavailable", alertMessage());
	}
}
