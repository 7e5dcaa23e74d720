/*
 * Splash screen that prepares the application and logs in before opening the main tabs. In
 * onStart, app.init runs on a background thread, then an empty message hands control to a Handler
 * that decides what to do next. If the user is not logged in but has stored credentials, a login
 * ServerCall runs, and on success, error dialog click, or server error, the tabs open anyway. In
 * every other case, C2DM registration is requested and the tabs open at once.
 */
package com.valberia.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.valberia.android.model.ResponseObject;
import com.valberia.android.model.User;
import com.valberia.android.utilities.ServerCall;
import com.welrozo.android.framework.utilities.web.RestResponse;

public class StartActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
	}

	@Override
	protected void onStart() {
		super.onStart();
		final CameraManager app = (CameraManager) getApplication();
		// Cleared to 0 before init so the value is fresh at each start.
		app.timeUpdateGetCameraTreeSnapShots = 0;

		new Thread(new Runnable() {

			// Built while the Runnable is constructed in onStart, on the main thread, so it
			// delivers the message there and not on the worker thread.
			private Handler update = new Handler() {

				@Override
				public void dispatchMessage(Message msg) {
					super.dispatchMessage(msg);
					if (!app.isLoggedIn()) {
						if (app.isUserCredentialsAvailable()) {
							ServerCall call = new ServerCall(StartActivity.this, "api/user/", "login",
									app.getUserCredentials(), getString(R.string.pd_loading));
							call.setOnCompleteListener(new ServerCall.OnCompleteListener() {
								
								public void onComplete(RestResponse response, ResponseObject parsedResponse) {
									// Stores the user parsed from the login reply before
									// registration and launch, so both see a logged-in app.
									app.setUser(new User(parsedResponse.getXmlObject()));
									C2DMReceiver.getC2DMRegistration(StartActivity.this);
									launchMainApp();
								}
							});
							call.setOnErrorDialogClickListener(new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog, int which) {
									launchMainApp();
								}
							});
							call.setOnErrorListener(new ServerCall.OnServerError() {
								
								public boolean onError(ResponseObject parsedResponse) {
									// On a server error the saved email and password are blanked,
									// so the next start skips the login call and goes straight to
									// launch.
									app.getCommonStorageEditor().putString("currentEmail", "").putString("currentPassword", "").commit();
									launchMainApp();
									return true;
								}
							});
							call.execute();
						} else {
							C2DMReceiver.getC2DMRegistration(StartActivity.this);
							launchMainApp();
						}
					} else {
						C2DMReceiver.getC2DMRegistration(StartActivity.this);
						launchMainApp();
					}
				}
			};

			public void run() {
				app.init();
				update.sendEmptyMessage(0);
			}
		}).start();
	}
	
	private void launchMainApp() {
		// Clear-top plus finish leaves the splash out of the task, so back from the tabs does not
		// return to it.
		startActivity(new Intent(this, FragmentTabs.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION));
		finish();
	}
}
