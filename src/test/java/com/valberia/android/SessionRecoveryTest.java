/*
 * Each test signs in, changes one field of the stored user before the app starts, and checks the
 * result of the start-up session check. A stale session id with stored credentials ends with a new
 * session that the server accepts. A stale id with no credentials ends with the server's error
 * shown. A bad HTTPS port ends with the connection-failure alert.
 */
package com.valberia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.valberia.android.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** ServerCall's handling of session errors and of an unreachable service, through FragmentTabs' session check. */
@RunWith(RobolectricTestRunner.class)
public class SessionRecoveryTest extends AppTestCase {

	private void changeStoredUser(String tag, String value) {
		User user = app().getUser();
		(tag.equals("SessionId") ? user.get(tag) : user.get("Server").get(tag)).set(value);
		app().setUser(new User(user));
	}

	private void waitForAlert(final String message) throws Exception {
		waitFor("the dialog " + message, new Callable<Boolean>() {
			public Boolean call() {
				return message.equals(alertMessage());
			}
		});
	}

	@Test
	public void staleSessionSignsInAgainAndTheCallIsRetried() throws Exception {
		signIn();
		changeStoredUser("SessionId", "stale");
		start();
		waitFor("the session check to complete", new Callable<Boolean>() {
			public Boolean call() {
				return app().isSessionRestored;
			}
		});
		User user = app().getUser();
		assertFalse("stale".equals(user.getSessionId()));
		// The new session id is used for a getCurrentTime request, which must not come back as an
		// error, so the replaced session is one the server accepts.
		assertFalse(standIn("account/getCurrentTime?user_id=" + user.getUserId() + "&session_id=" + user.getSessionId()).isError());
	}

	@Test
	public void staleSessionWithoutCredentialsShowsTheError() throws Exception {
		signIn();
		// Blanking the stored email and password leaves nothing to sign in again with, so the
		// "Invalid session" error is expected to reach the user.
		app().getCommonStorageEditor().putString("currentEmail", "").putString("currentPassword", "").commit();
		changeStoredUser("SessionId", "stale");
		start();
		waitForAlert("Invalid session");
		assertFalse(app().isSessionRestored);
	}

	@Test
	public void unreachableServiceShowsServerIsDown() throws Exception {
		signIn();
		changeStoredUser("HttpsPort", "9");
		start();
		waitForAlert("Sorry... Server is down or there is no Internet connection.");
		// After the failed call the stored port is expected to stay 9 rather than be put back.
		assertEquals("9", app().getUser().getHttpsPort());
	}
}
