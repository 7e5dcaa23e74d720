/*
 * Starts RecordExporter as a service with url and filename extras, then checks what it writes to
 * the public Movies directory, the notification it shows while it downloads, and the toasts it
 * shows on failure. Each test sets the external storage state first. export starts the service and
 * runs it, and waitForNoNotification polls until the progress notification has gone. One test
 * reaches the exporter through a long press on save in the recordings screen. Another uses a local
 * HttpServer that ends its reply early.
 */
package com.valberia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** RecordExporter, started by its service intent with the extras url and filename. */
@RunWith(RobolectricTestRunner.class)
public class RecordExporterTest extends AppTestCase {
	/**
	 * The same URL is exported twice to check the once-per-URL rule. Later, "&again" makes it a
	 * different URL.
	 */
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
		// The progress notification is already posted by the time export returns.
		assertEquals(1, shadowOf(notifications()).size());
		Notification progress = shadowOf(notifications()).getAllNotifications().get(0);
		waitForNoNotification();
		// The file lands in Movies under the given filename. Its length shows that a real body
		// arrived.
		File movie = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "garage.rec");
		assertTrue(movie.length() > 1000);
		// The bar last showed the whole reply.
		View bar = progress.contentView.apply(app(), new FrameLayout(app())).findViewById(R.id.progressBar);
		assertEquals(100, ((ProgressBar) bar).getProgress());

		// The file is deleted first, so its absence after the second export of the same URL shows
		// nothing was written again.
		assertTrue(movie.delete());
		export(RECORDING, "garage.rec");
		// No notification is posted for a URL that has already been exported.
		assertEquals(0, shadowOf(notifications()).size());
		settle();
		assertFalse(movie.exists());
	}

	@Test
	public void longPressOnSaveExportsTheIntervalShown() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The test opens the Garage recordings of one day ago and plays the second interval before
		// saving.
		openRecordings();
		openCalendar("Garage");
		openDay(1);
		waitForIntervals(day(1) + " 10:00:00 - 10:02:00", day(1) + " 12:00:00 - 12:01:00", day(1) + " 15:00:00 - ");
		final RecordFragment record = openInterval(0);
		surfaceCreated(recordView(record));
		waitFor("the first interval's frames", new Callable<Boolean>() {
			public Boolean call() {
				return record.getView().findViewById(R.id.save).isEnabled();
			}
		});
		record.getView().findViewById(R.id.next).performClick();
		waitFor("the next interval's frames", new Callable<Boolean>() {
			public Boolean call() {
				return record.getView().findViewById(R.id.save).isEnabled();
			}
		});
		// A long press on save exports the interval currently shown. The file is named after it
		// with ':' replaced by '-', so "12:00:00" becomes "12-00-00".
		assertTrue(record.getView().findViewById(R.id.save).performLongClick());
		runStartedServices();
		waitForNoNotification();
		File movie = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), day(1) + " 12-00-00 - 12-01-00.rec");
		// What the stand-in serves for the second interval, from its start, without frame times.
		InputStream served = new URL("http://127.0.0.1:8080/stream/jpeg/recording/?date=" + day(1) + "%2012:00:00&camera_id=100").openStream();
		assertArrayEquals(served.readAllBytes(), Files.readAllBytes(movie.toPath()));
		served.close();
	}

	@Test
	public void refusesNamesOutsideMoviesAndMissingStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		// The "../" would point outside Movies, but no file appears in Movies' parent.
		export(RECORDING, "../escape.rec");
		waitForNoNotification();
		assertFalse(new File(movies.getParentFile(), "escape.rec").exists());

		// A sticky restart comes without an intent and starts nothing.
		Robolectric.buildService(RecordExporter.class).create().get().onStartCommand(null, 0, 1);
		assertEquals(0, shadowOf(notifications()).size());

		// The connection closes halfway: no movie is left and the user is told.
		HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 1);
		cut.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// The headers promise 50000 bytes but only 20000 are written, so the download ends
				// short.
				exchange.sendResponseHeaders(200, 50000);
				exchange.getResponseBody().write(new byte[20000]);
				try {
					exchange.getResponseBody().close();
				} catch (IOException closed) {
					// The connection closes before the promised length is sent.
				}
			}
		});
		cut.start();
		try {
			export("http://127.0.0.1:" + cut.getAddress().getPort() + "/cut", "cut.rec");
			waitForNoNotification();
		} finally {
			// The server is stopped even if the wait above fails.
			cut.stop(0);
		}
		assertFalse(new File(movies, "cut.rec").exists());
		// The failure toast names the file that could not be downloaded.
		assertEquals(app().getString(R.string.download_failed, "cut.rec"), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// The query is changed so that the once-per-URL rule does not hide the storage check.
		export(RECORDING + "&again", "other.rec");
		assertEquals(string(R.string.sd_mount_error), ShadowToast.getTextOfLatestToast());
	}
}
