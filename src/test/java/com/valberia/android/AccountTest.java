/*
 * Robolectric tests of signing in and out against the stub camera service. Each test seeds or
 * types credentials, starts the app through the splash, then checks the logged-in state, the
 * stored email, the selected tab and which tabs are visible. Whether a session is still alive is
 * asked of the server directly rather than of the app.
 */
package com.valberia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TabWidget;

import com.valberia.android.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestCase {

	/**
	 * These are the keys the app reads when it starts, so start() signs in with them without
	 * anything being typed.
	 */
	private void storeCredentials(String password) {
		app().getCommonStorageEditor().putString("currentEmail", EMAIL).putString("currentPassword", password).commit();
	}

	private String storedEmail() {
		return app().getCommonStorage().getString("currentEmail", "");
	}

	/**
	 * A session counts as valid when the server answers getCurrentTime for that user and session
	 * without an error.
	 */
	private boolean sessionValid(User user) throws Exception {
		return !standIn("account/getCurrentTime?user_id=" + user.getUserId() + "&session_id=" + user.getSessionId()).isError();
	}

	@Test
	public void startWithStoredCredentialsSignsIn() throws Exception {
		storeCredentials(PASSWORD);
		FragmentTabs tabs = start();
		assertTrue(app().isLoggedIn());
		assertTrue(sessionValid(app().getUser()));
		// Signed in, the app opens on tab 0 and shows it.
		assertEquals(0, tabs.mTabHost.getCurrentTab());
		assertEquals(View.VISIBLE, tabs.mTabHost.getTabWidget().getChildAt(0).getVisibility());
	}

	@Test
	public void startWithRefusedCredentialsClearsThemAndOpensSignedOut() throws Exception {
		storeCredentials("wrong");
		FragmentTabs tabs = start();
		assertFalse(app().isLoggedIn());
		assertEquals("", storedEmail());
		// Signed out, the app opens on tab 2, whose screen holds the sign-in form used by the next
		// tests.
		assertEquals(2, tabs.mTabHost.getCurrentTab());
	}

	@Test
	public void signInChecksTheFieldsThenSignsInAndOpensMyCameras() throws Exception {
		final FragmentTabs tabs = start();
		// Empty and malformed emails both get login_error; the settle below then confirms that no
		// user appears later either.
		submit(shown(tabs).getView(), "", PASSWORD);
		assertEquals(string(R.string.login_error), alertMessage());
		submit(shown(tabs).getView(), "not-an-email", PASSWORD);
		assertEquals(string(R.string.login_error), alertMessage());
		settle();
		assertNull(app().getUser());

		// Dismissing it makes alertMessage return null until a new alert shows, so a stale message
		// cannot satisfy a later check.
		latestAlert().dismiss();
		submit(shown(tabs).getView(), EMAIL, PASSWORD);
		// Sign-in finishes off the main thread, so the switch to tab 0 is waited for rather than
		// asserted at once.
		waitFor("signing in", new Callable<Boolean>() {
			public Boolean call() {
				return tabs.mTabHost.getCurrentTab() == 0;
			}
		});
		assertTrue(app().isLoggedIn());
		assertEquals(EMAIL, storedEmail());
		assertEquals(View.VISIBLE, tabs.mTabHost.getTabWidget().getChildAt(1).getVisibility());
	}

	@Test
	public void wrongPasswordShowsLoginErrorAndClearsCredentials() throws Exception {
		FragmentTabs tabs = start();
		submit(shown(tabs).getView(), EMAIL, "wrong");
		waitFor("the error", new Callable<Boolean>() {
			public Boolean call() {
				return string(R.string.login_error).equals(alertMessage());
			}
		});
		assertFalse(app().isLoggedIn());
		assertEquals("", storedEmail());
	}

	@Test
	public void signOutEndsTheSessionAndHidesTheTabs() throws Exception {
		signIn();
		final User user = app().getUser();
		final FragmentTabs tabs = start();
		tabs.mTabHost.setCurrentTab(2);
		settle();
		// Item 0 of the settings list opens the account screen, whose login button signs out while
		// signed in.
		settingsList(tabs).performItemClick(null, 0, 0);
		settle();
		shown(tabs).getView().findViewById(R.id.login).performClick();
		waitFor("signing out", new Callable<Boolean>() {
			public Boolean call() {
				return !app().isLoggedIn();
			}
		});
		// The old session must be ended on the server too, not only forgotten by the app.
		assertFalse(sessionValid(user));
		assertEquals("", storedEmail());
		TabWidget widget = tabs.mTabHost.getTabWidget();
		// Tabs 0 and 1 are hidden once signed out.
		assertEquals(View.GONE, widget.getChildAt(0).getVisibility());
		assertEquals(View.GONE, widget.getChildAt(1).getVisibility());
	}
}
