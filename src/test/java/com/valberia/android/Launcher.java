/*
 * Writes credentials into common storage, starts the tab activity, then runs the started services
 * and settle() twice in turn. It prints the activity class, sign-in state, current tab and every
 * visible text, then draws the decor view into a PNG file under target.
 */
package com.valberia.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The Start command (README): the app run in its host, Robolectric, against the camera-service
 * stand-in, as a returning user whose credentials are stored. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppTestCase {

	@Test
	public void launch() throws Exception {
		// commit() writes the values synchronously, before start() runs.
		app().getCommonStorageEditor().putString("currentEmail", EMAIL).putString("currentPassword", PASSWORD).commit();
		FragmentTabs tabs = start();
		runStartedServices();
		settle();
		// A second round of services and settling picks up work the first round started.
		runStartedServices();
		settle();

		System.out.println("Activity: " + tabs.getClass().getName());
		System.out.println("Signed in: " + app().isLoggedIn());
		System.out.println("Current tab: " + tabs.mTabManager.getCurrentTab());
		StringBuilder texts = new StringBuilder();
		visibleTexts(tabs.getWindow().getDecorView(), texts);
		System.out.println("Visible texts:" + texts);

		View screen = tabs.getWindow().getDecorView();
		// The bitmap is the decor view's size; the NATIVE graphics mode on the class is what lets
		// draw() produce real pixels under Robolectric.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen saved: target/screen.png");
	}

	/**
	 * Depth-first walk that skips any view that is not shown, with its whole subtree, and appends
	 * each non-empty TextView text on its own indented line.
	 */
	private static void visibleTexts(View view, StringBuilder out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				visibleTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
