/*
 * Shows either a sign-in form or the signed-in account, and runs login and logout against the
 * server through chained ServerCall requests. onCreateView inflates the layout, then calls
 * loggedInCheck, which reads the login state from the app, switches panels, button label and tabs,
 * and tells the optional listener. The single button either checks the input and logs in, or logs
 * out, depending on the cached isLoggedIn flag. The typed credentials are kept in common storage
 * under currentEmail and currentPassword, and are cleared again on logout or on any login error.
 */
package com.valberia.android;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valberia.android.model.ResponseObject;
import com.valberia.android.model.User;
import com.valberia.android.utilities.CamerasService;
import com.valberia.android.utilities.ServerCall;
import com.valberia.android.utilities.ServerCall.OnCompleteListener;
import com.valberia.android.utilities.ServerCall.OnServerError;
import com.welrozo.android.framework.ui.SimpleDialog;
import com.welrozo.android.framework.utilities.Log;
import com.welrozo.android.framework.utilities.XMLObject;
import com.welrozo.android.framework.utilities.web.RestResponse;

import java.util.HashMap;

public class AccountFragment extends WrapperFragment implements OnClickListener {

	private View root;
	private FragmentActivity mContext;
	/**
	 * Cached copy of getApp().isLoggedIn(), refreshed only by loggedInCheck; onClick uses it to
	 * choose between login and logout.
	 */
	private boolean isLoggedIn = false;
	private EditText email;
	private EditText password;
	private Button loginBtn;
	private TextView loggedEmail;
	private OnSignInOutListener mListener;

	public interface OnSignInOutListener {
		public void onLoggedIn();
		public void onLoggedOut();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for the server calls and dialogs made later from asynchronous callbacks.
		this.mContext = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.account, container, false);
		root.findViewById(R.id.login).setOnClickListener(this);

		email = (EditText) root.findViewById(R.id.emailEdit);
		password = (EditText) root.findViewById(R.id.passwordEdit);
		loginBtn = (Button) root.findViewById(R.id.login);
		loggedEmail = (TextView) root.findViewById(R.id.loggedEmail);

		// Must run after the views above are found, since loggedInCheck writes to root, loginBtn
		// and loggedEmail.
		loggedInCheck();
		return root;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.login:
				if (isLoggedIn) {
					try {
						// With push enabled, the device registration is deleted before logging
						// out.
						if (getResources().getBoolean(R.bool.push)) {
							// Cancelable and indeterminate; each of the three terminal callbacks
							// below dismisses it.
							final ProgressDialog PD = ProgressDialog.show(mContext, null, getString(R.string.pd_logging_out),
									true, true);
							HashMap<String, String> keyValues = new HashMap<String, String>(this.getApp().getUserSessionKeys());
							keyValues.put("imei", C2DMReceiver.getDeviceID(this.mContext));
							keyValues.put("application_id", getString(R.string.application_id));

							// Completion and error both continue toward logoutComplete, so local
							// sign-out still happens when the server rejects either request.
							ServerCall call = new ServerCall(mContext, "api/mobile/",
									"deleteRegistrationId", keyValues, null).setIgonreErrors(true).setOnCompleteListener(new OnCompleteListener() {

								@Override
								public void onComplete(RestResponse rawResponse, ResponseObject parsedResponse) {

									ServerCall call = new ServerCall(mContext, "api/user/",
											"logout", AccountFragment.this.getApp().getUserSessionKeys(), null).setOnCompleteListener(new OnCompleteListener() {
										@Override
										public void onComplete(RestResponse rawResponse, ResponseObject parsedResponse) {
											logoutComplete();
											PD.dismiss();
										}
									}).setOnErrorListener(new OnServerError() {
										@Override
										public boolean onError(ResponseObject parsedResponse) {
											logoutComplete();
											PD.dismiss();
											return true;
										}
									});
									call.execute();
								}
							}).setOnErrorListener(new OnServerError() {
								@Override
								public boolean onError(ResponseObject parsedResponse) {
									logoutComplete();
									PD.dismiss();
									return true;
								}
							});
							call.execute();
						} else {
							// Without push, one logout request is made, and it shows its own
							// progress message instead of a ProgressDialog.
							ServerCall call = new ServerCall(mContext, "api/user/", "logout",
										this.getApp().getUserSessionKeys(), getString(R.string.pd_logging_out)).setIgonreErrors(true).setOnCompleteListener(new OnCompleteListener() {
											@Override
											public void onComplete(RestResponse rawResponse, ResponseObject parsedResponse) {
												logoutComplete();
											}
										}).setOnErrorListener(new OnServerError() {
											@Override
											public boolean onError(ResponseObject parsedResponse) {
												logoutComplete();
												return true;
											}
										});
							call.execute();
						}
					} catch (Exception e) {
						Log.e("Failed to logout", e);
					}
				} else {
					String emailStr = email.getText().toString().trim();
					String passwordStr = password.getText().toString().trim();
					// Empty fields and any address that fails isValidEmail stop here with a
					// dialog, and no request is sent.
					if (emailStr.length() == 0 || passwordStr.length() == 0 || !isValidEmail(emailStr)) {
						new SimpleDialog(getString(R.string.error), getString(R.string.login_error)).show(mContext);
						break;
					}

					// The credentials are saved before the login map is built from
					// getUserCredentials, and are cleared again if login fails.
					getApp().getCommonStorageEditor().putString("currentEmail", emailStr)
							.putString("currentPassword", passwordStr)
							.commit();
					try {
						// Clears any previous user so that only the response below can set one.
						this.getApp().setUser(null);
						HashMap<String, String> keyValues = new HashMap<String, String>(this.getApp().getUserCredentials());
						keyValues.put("application_id", getString(R.string.application_id));

						new ServerCall(mContext, "api/user/", "login", keyValues, getString(R.string.pd_logging_in))
								.setOnCompleteListener(new OnCompleteListener() {
									@Override
									public void onComplete(RestResponse rawResponse, ResponseObject parsedResponse) {
										getApp().setUser(new User(parsedResponse.getXmlObject()));
										C2DMReceiver.getC2DMRegistration(mContext);
										// If the app still reports logged out after setting the
										// user, the callback ends without refreshing the view.
										if (AccountFragment.this.getApp().isLoggedIn()) {
											XMLObject settings = AccountFragment.this.getApp().getSettings();

											// With no stored settings, notifications are fetched
											// from the server; otherwise the stored settings are
											// pushed to the server.
											if (settings == null) {
												AccountFragment.this.getApp().getNotifications(mContext);
												finishLoggining();
											} else {
												HashMap<String, String> keyValues = new HashMap<String, String>(AccountFragment.this.getApp().getUserSessionKeys());
												keyValues.put("imei", C2DMReceiver.getDeviceID(mContext));
												keyValues.put("motion", settings.getValue("motion", ""));
												// The flags are derived from the period strings: an
												// empty cameraDownPeriods gives "no", and any
												// non-empty value gives "yes".
												keyValues.put("camera_down", settings.getValue("cameraDownPeriods", "").equals("") ? "no" : "yes");
												keyValues.put("lsu_down", settings.getValue("lsuDownPeriods", "").equals("") ? "no" : "yes");
												keyValues.put("camera_periods", settings.getValue("cameraDownPeriods", ""));
												keyValues.put("lsu_periods", settings.getValue("lsuDownPeriods", ""));
												keyValues.put("application_id", getString(R.string.application_id));

												new ServerCall(mContext, "api/mobile/", "setNotifications", keyValues, null).setOnCompleteListener(new OnCompleteListener() {
													@Override
													public void onComplete(RestResponse rawResponse, ResponseObject parsedResponse) {
														finishLoggining();
													}
												}).setOnErrorDialogClickListener(new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														// Dropping the settings after a failed upload still
														// lets login finish.
														AccountFragment.this.getApp().setSettings(null);
														finishLoggining();
													}
												}).execute();
											}
										}
									}
								}).setOnErrorListener(new OnServerError() {
									@Override
									public boolean onError(ResponseObject parsedResponse) {
										// Every error code clears the stored credentials. The
										// listed codes show login_error, and any other code shows
										// login_error_others. Returning true is the same on every
										// path.
										switch (parsedResponse.getCode()) {
											case 422:
											case 423:
											case 413:
											case 454:
											case 691:
												AccountFragment.this.getApp().getCommonStorageEditor().putString("currentEmail", "").putString("currentPassword", "").commit();
												new SimpleDialog(getString(R.string.error), getString(R.string.login_error)).show(mContext);
												break;
											default:
												AccountFragment.this.getApp().getCommonStorageEditor().putString("currentEmail", "").putString("currentPassword", "").commit();
												new SimpleDialog(getString(R.string.error), getString(R.string.login_error_others)).show(mContext);
												break;
										}
										return true;
									}
								}).execute();
					} catch (Exception e) {
						Log.e("Failed to login", e);
					}
				}
				break;
		}
	}

	/**
	 * Shared end of every logout path, whether the server calls succeeded or failed. It resets the
	 * user, camera refresh timing, stored credentials and all notifications of this app, then
	 * redraws the view.
	 */
	private void logoutComplete() {
		getApp().setUser(null);
		getApp().logout();
		CamerasService.setTimeRefreshCamListDefaultValue();

		getApp().getCommonStorageEditor().putString("currentEmail", "").putString("currentPassword", "").commit();
		NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
		loggedInCheck();
	}

	/**
	 * Brings the UI in line with the app's login state and calls back to the listener. Tabs are
	 * updated outside the try block, so a failure there is not caught here. Failures while
	 * updating the views are only logged.
	 */
	private void loggedInCheck() {
		isLoggedIn = getApp().isLoggedIn();
		getApp().getTabsManager().updateTabs(isLoggedIn, getApp().getUserStorage().getBoolean("demoCameras", true));
		try {

			root.findViewById(R.id.loggedIn).setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
			root.findViewById(R.id.loggedOut).setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
			loginBtn.setText(isLoggedIn ? R.string.logout : R.string.login);
			// The signed-in email shown comes from common storage, not from the User object, so it
			// is empty after logoutComplete.
			String currentEmail = getApp().getCommonStorage().getString("currentEmail", "");
			loggedEmail.setText(currentEmail);
			if(mListener != null) {
				if(isLoggedIn) {
					mListener.onLoggedIn();
				} else {
					mListener.onLoggedOut();
				}
			}
		} catch (Exception e) {
			Log.w("Failed to handle login/logout", e);
		}
	}

	/**
	 * Runs only after a successful login. It refreshes the view, hides the soft keyboard using
	 * root's window token, and moves to the first tab.
	 */
	private void finishLoggining() {
		loggedInCheck();
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
		getApp().getTabsManager().setTab(0);
	}

	public OnSignInOutListener getOnSignInOutListener() {
		return mListener;
	}

	public void setOnSignInOutListener(OnSignInOutListener mListener) {
		this.mListener = mListener;
	}

	public static final boolean isValidEmail(CharSequence target) {
	    if (target == null)
	        return false;

	    return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
}
