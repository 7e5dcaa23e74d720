package com.valberia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

/** RecordExporter, started by its service intent with the extras url and filename. */
@RunWith(RobolectricTestRunner.class)
public class RecordExporterTest extends AppTestCase {
	private static final String RECORDING = "http://api.service.example:8080/api/snapshots/getSnapshot?camera_id=100";

	private void export(String url, String filename) throws Exception {
		app().startService(new Intent(app(), RecordExporter.class).putExtra("url", url).putExtra("filename", filename));
		runStartedServices();
	}

	private NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void waitForNoNotification() throws Exception {
		waitFor("the notification to go", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(notifications()).size() == 0;
			}
		});
	}

	@Test
	public void downloadsIntoMoviesWithAProgressNotificationOncePerUrl() throws Exception {
		// The device's storage card is there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		export(RECORDING, "garage.rec");
		assertEquals(1, shadowOf(notifications()).size());
		waitForNoNotification();
		File movie = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "garage.rec");
		assertTrue(movie.length() > 1000);

		assertTrue(movie.delete());
		export(RECORDING, "garage.rec");
		assertEquals(0, shadowOf(notifications()).size());
		settle();
		assertFalse(movie.exists());
	}

	@Test
	public void refusesNamesOutsideMoviesAndMissingStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		export(RECORDING, "../escape.rec");
		waitForNoNotification();
		assertFalse(new File(movies.getParentFile(), "escape.rec").exists());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		export(RECORDING + "&again", "other.rec");
		assertEquals(string(R.string.sd_mount_error), ShadowToast.getTextOfLatestToast());
	}
}
