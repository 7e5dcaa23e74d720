package com.valberia.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * Helpers shared by the tests: the app started as the launcher would, and waiting for work that
 * runs off the main thread.
 */
public abstract class AppTestCase {
	protected ActivityController<FragmentTabs> tabsController;

	protected CameraManager app() {
		return (CameraManager) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** StartActivity from the launcher; returns FragmentTabs started with the intent it sent. */
	protected FragmentTabs start() throws Exception {
		final StartActivity splash = Robolectric.buildActivity(StartActivity.class).setup().get();
		waitFor("the splash to hand over", new Callable<Boolean>() {
			public Boolean call() {
				return splash.isFinishing();
			}
		});
		Intent next = shadowOf(splash).getNextStartedActivity();
		tabsController = Robolectric.buildActivity(FragmentTabs.class, next).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return tabsController.get();
	}

	protected AlertDialog latestAlert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	protected String alertMessage() {
		AlertDialog alert = latestAlert();
		return alert == null ? null : ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
	}

	@After
	public void closeTabs() {
		if (tabsController != null) {
			tabsController.pause().stop().destroy();
		}
	}
}
