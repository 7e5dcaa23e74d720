/*
 * Builds a REST URL from a chosen host, an API script, a method name and URL-encoded query pairs,
 * runs it as a background task, and routes the result to the caller. init installs an internal
 * completion listener: onTaskEnding parses a successful response's XML into a ResponseObject, and
 * onComplete dismisses the progress dialog, then handles a server error, shows an error dialog, or
 * passes the response and parsed object to the caller's OnCompleteListener. Unauthorized calls are
 * repeated once, and invalid or expired sessions trigger a fresh login followed by a repeat of the
 * original call. Each repeat turns off error handling so it cannot start another repeat.
 */
package com.valberia.android.utilities;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.valberia.android.CameraManager;
import com.valberia.android.FragmentTabs;
import com.valberia.android.R;
import com.valberia.android.model.LSUItem;
import com.valberia.android.model.ResponseObject;
import com.valberia.android.model.ServerInfo;
import com.valberia.android.model.User;
import com.welrozo.android.framework.ui.SimpleDialog;
import com.welrozo.android.framework.utilities.Log;
import com.welrozo.android.framework.utilities.XMLObjectParser;
import com.welrozo.android.framework.utilities.web.BackgroundTask;
import com.welrozo.android.framework.utilities.web.RestRequest;
import com.welrozo.android.framework.utilities.web.RestResponse;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Each instance is one request; the constructor arguments are kept in fields so handleServerError
 * and restoreSession can rebuild an identical call.
 */
public class ServerCall extends BackgroundTask
{

	// ////////////////////////////////////////////////
	// / Server Constants
	// ////////////////////////////////////////////////

	public static final String DEFAULT_HOST = "api.service.example";
	public static final String DEFAULT_HTTP_PORT = "80";
	public static final String DEFAULT_HTTPS_PORT = "443";
	public static final String DEFAULT_RTSP_PORT = "6554";

	private static final String DEFAULT_SERVER_URL_HTTP = "http://" + DEFAULT_HOST + ":" + DEFAULT_HTTP_PORT + "/";

	private static final String DEFAULT_SERVER_URL_HTTPS = "https://" + DEFAULT_HOST + ":" + DEFAULT_HTTPS_PORT + "/";

	/**
	 * Compared with ResponseObject.getCode in handleServerError; the session and unauthorized
	 * codes are acted on before any OnServerError listener, the other four only when no such
	 * listener is set.
	 */
	private static final int INVALID_SESSION = 301;
	private static final int UNAUTHORIZED = 302;
	private static final int LOCAL_NOT_LOCAL = 451;
	private static final int SESSION_EXPIRED = 305;
	private static final int INVALID_GLOBAL_URL = 419;
	private static final int INVALID_CAMERA_NAME = 420;
	private static final int INVALID_CHARACTERS = 422;

	// ////////////////////////////////////////////////
	// / Fields
	// ////////////////////////////////////////////////

	private Context mContext;
	/**
	 * Stays null when no progress message is given or the dialog could not be shown.
	 */
	private ProgressDialog mPD;
	private String mProgressMessage;
	private String mMethod;
	private String mScript;
	/**
	 * The caller's own map; restoreSession adds fresh session keys to it before repeating the
	 * call.
	 */
	private HashMap<String, String> mKeyValues;
	private LSUItem mLsu;
	private OnCompleteListener mListener = null;
	private OnServerError mErrorListener = null;
	private DialogInterface.OnClickListener mErrorClickListener = null;
	/**
	 * When false, error responses skip handleServerError and go straight to the error dialog;
	 * repeated calls set it false so they cannot loop.
	 */
	private boolean handleErrors = true;
	/**
	 * Suppresses the error dialogs only; the caller's listener is still not called for an error or
	 * failed response.
	 */
	private boolean igonreErrors = false;

	// ////////////////////////////////////////////////
	// / Constructor
	// ////////////////////////////////////////////////

	public ServerCall(final Context context, final String script, final String method,
			final HashMap<String, String> keyValues, final String progressMessage)
	{
		super(new RestRequest(getServerUrl(context, true, null, null) + script + method + getQueryLine(keyValues)));
		init(context, script, method, keyValues, progressMessage);
	}

	public ServerCall(final Context context, final String script, final String method,
			final HashMap<String, String> keyValues, final String progressMessage, final LSUItem lsu)
	{
		// Same as the other constructor, but the host and HTTPS port come from the LSU item.
		super(new RestRequest(getServerUrl(context, true, lsu, null) + script + method + getQueryLine(keyValues)));
		init(context, script, method, keyValues, progressMessage);
		// Kept so that a retry goes to the same host.
		mLsu = lsu;
	}

	/*
	 * Takes the host from the LSU if given, else from the server info, else
	 * from the logged-in user, else falls back to the default host.
	 */
	public static String getServerUrl(final Context context, final boolean isSecure, final LSUItem lsu,
			final ServerInfo server)
	{
		String out = null;

		CameraManager app = null;
		// Only an Activity, Service or Application context whose application is a CameraManager
		// works here; any other application class makes the cast throw ClassCastException.
		if (context instanceof Activity)
			app = (CameraManager) ((Activity) context).getApplication();
		else if (context instanceof Service)
			app = (CameraManager) ((Service) context).getApplication();
		else if (context instanceof Application)
			app = (CameraManager) context;

		// Without an application the default host is used even when an LSU or server info was
		// passed.
		if (app == null)
			out = getDefault(isSecure);
		else
		{
			if (lsu != null)
			{
				if (isSecure)
					out = "https://" + lsu.getValue("GlobalIpAddress") + ":" + lsu.getValue("HttpsPort") + "/";
				else
					out = "http://" + lsu.getValue("GlobalIpAddress") + ":" + lsu.getValue("HttpPort") + "/";
			}
			else if (server != null)
			{
				if (isSecure)
					out = "https://" + server.getValue("GlobalIp") + ":" + server.getValue("HttpsPort") + "/";
				else
					out = "http://" + server.getValue("GlobalIp") + ":" + server.getValue("HttpPort") + "/";
			}
			else
			{
				final User user = app.getUser();
				// No logged-in user yet, as before login, means the default host.
				if (user == null)
					out = getDefault(isSecure);
				else if (isSecure)
					out = "https://" + user.getServerIp() + ":" + user.getHttpsPort() + "/";
				else
					out = "http://" + user.getServerIp() + ":" + user.getHttpPort() + "/";
			}
		}

		return out;
	}

	public static String getDefault(final boolean isSecure)
	{
		return isSecure ? DEFAULT_SERVER_URL_HTTPS : DEFAULT_SERVER_URL_HTTP;
	}

	/**
	 * Stores the arguments for later repeats, optionally shows a cancelable progress dialog, and
	 * installs the completion pipeline.
	 */
	private void init(final Context context, final String script, final String method,
			final HashMap<String, String> keyValues, final String progressMessage)
	{
		mContext = context;
		mScript = script;
		mMethod = method;
		mKeyValues = keyValues;
		mProgressMessage = progressMessage;

		if (progressMessage != null)
		{
			try
			{
				// Indeterminate and cancelable; showing fails on a context that cannot host a
				// dialog, which the catch below only logs.
				mPD = ProgressDialog.show(context, null, progressMessage, true, true);
				mPD.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// After cancelling, onTaskEnding skips parsing and onComplete returns
						// right after dismissing the dialog.
						ServerCall.this.cancel(true);
					}
				});
			}
			catch (final Exception e)
			{
				Log.w("Failed to start Progree Dialog, check your context");
			}
		}

		// The argument is the framework listener type, so this resolves to BackgroundTask's
		// setter; the caller's listener is kept separately in mListener.
		this.setOnCompleteListener(new BackgroundTask.OnCompleteListener()
		{
			// Parsed in onTaskEnding, then handed on to onComplete.
			private ResponseObject parsedResponse;

			@Override
			public void onTaskEnding(final RestResponse response)
			{
				try
				{
					// if everything is ok and we have a response, parse it.
					if (response.isSuccessful())
					{
						try
						{
							if (!isCancelled())
							{
								Log.d("Content: " + response.getContent());
								final XMLObjectParser parser = new XMLObjectParser();
								// If parsing throws, parsedResponse stays null, and a successful
								// response then reaches the caller's listener with a null parsed
								// object.
								parsedResponse = new ResponseObject(parser.parse(response.getContent()));
							}
						}
						catch (final Exception e)
						{
							Log.e("Server call failed.", e);
						}
					}
				}
				catch (final Exception e)
				{
					Log.e("Failed to handle server response(on task ending)", e);
				}
			}

			@Override
			public void onComplete(final RestResponse response)
			{
				try
				{
					// Dismissed before the cancel and error checks so the dialog goes away on
					// every outcome.
					if (mPD != null && mPD.isShowing())
						mPD.dismiss();
				}
				catch (final Exception e)
				{
					Log.e("Failed to dissmis dialog", e);
				}

				try
				{
					if (isCancelled())
						return;

					if (parsedResponse != null && parsedResponse.isError())
					{
						boolean errorHandled;
						// Short-circuit means handleServerError runs only when error handling is
						// on; if it returns true the call ends quietly, otherwise the server's
						// error text is shown. Either way an error response never reaches the
						// caller's listener.
						if (!isHandleErrors() || !(errorHandled = handleServerError(parsedResponse)))
						{
							if (!igonreErrors)
								new SimpleDialog(getContext().getString(R.string.error), parsedResponse.getError()).show(getContext(),
										mErrorClickListener);
							return;
						}
						else if (errorHandled)
							return;
					}

					// An unsuccessful response is treated as a network or server outage and shown
					// as a generic message.
					if (!response.isSuccessful())
					{
						if (!igonreErrors)
							new SimpleDialog(getContext().getString(R.string.error),
									"Sorry... Server is down or there is no Internet connection.").show(getContext(), mErrorClickListener);
					}
					else
					{
						// Read at completion time, so a listener set after construction still
						// receives the result.
						final OnCompleteListener listener = ServerCall.this.getOnCompleteListener();
						if (listener != null)
							listener.onComplete(response, parsedResponse);
					}
				}
				catch (final Exception e)
				{
					Log.e("Failed to handle server response", e);
				}
			}
		});
	}

	/**
	 * Returns true when the error was dealt with, which stops onComplete from showing the generic
	 * dialog.
	 */
	public boolean handleServerError(final ResponseObject parsedResponse)
	{
		if (parsedResponse == null)
			return false;

		final int errorCode = parsedResponse.getCode();

		switch (errorCode)
		{
		case INVALID_SESSION:
			// Returns false when no credentials are stored, so the generic dialog shows; the
			// OnServerError listener is not consulted for this code.
			return restoreSession();

		case UNAUTHORIZED:
			// Repeats the identical call once with error handling off, so a second unauthorized
			// reply shows the error dialog instead of repeating again.
			new ServerCall(mContext, mScript, mMethod, mKeyValues, mProgressMessage, mLsu) //
			.setOnCompleteListener(mListener) //
			.setIgonreErrors(igonreErrors) //
			.setOnErrorDialogClickListener(mErrorClickListener) //
			.setHandleErrors(false) //
			.execute();
			return true;

		case SESSION_EXPIRED:
			return restoreSession();
		}

		if (mErrorListener != null)
		{
			// The listener takes over every remaining code, including the four that otherwise get
			// built-in messages.
			return mErrorListener.onError(parsedResponse);
		}
		else
		{
			switch (errorCode)
			{
			case INVALID_GLOBAL_URL:
				new SimpleDialog(mContext.getString(R.string.error), mContext.getString(R.string.the_given_url_is_incorrect)).show(mContext);
				return true;

			case INVALID_CAMERA_NAME:
				new SimpleDialog(mContext.getString(R.string.error),
						mContext.getString(R.string.the_name_entered_for_the_camera_is_not_allowed)).show(mContext);
				return true;

			case INVALID_CHARACTERS:
				new SimpleDialog(mContext.getString(R.string.error),
						mContext.getString(R.string.the_username_or_password_contains_illegal_characters)).show(mContext);
				return true;

			case LOCAL_NOT_LOCAL:
				new SimpleDialog(mContext.getString(R.string.error), mContext.getString(R.string.this_local_url_is_not_valid)).show(mContext);
				return true;
			}
		}

		// Unknown codes with no listener fall back to showing the server's error text.
		return false;
	}

	/**
	 * Returns true as soon as a login request is started, not when it succeeds; an Application
	 * context, unlike in getServerUrl, gives false.
	 */
	private boolean restoreSession()
	{
		boolean output = false;
		if (mContext != null)
		{
			CameraManager app = null;
			if (mContext instanceof Activity)
				app = (CameraManager) ((Activity) mContext).getApplication();
			else if (mContext instanceof Service)
				app = (CameraManager) ((Service) mContext).getApplication();

			if (app != null && app.isUserCredentialsAvailable())
			{
				// Copied so adding application_id does not change the stored credentials.
				final HashMap<String, String> keyValues = new HashMap<String, String>(app.getUserCredentials());
				keyValues.put("application_id", mContext.getString(R.string.application_id));

				final CameraManager cm = app;
				new ServerCall(mContext, Script.USER, Method.LOGIN, keyValues, null) //
				.setOnCompleteListener(new ServerCall.OnCompleteListener()
				{
					@Override
					public void onComplete(final RestResponse response, final ResponseObject parsedResponse)
					{
						cm.setUser(new User(parsedResponse.getXmlObject()));
						// If the login did not produce a logged-in user, the original call is
						// dropped without a message.
						if (cm.isLoggedIn())
						{
							// Merging into the original map gives the repeated call the new
							// session values in its query.
							ServerCall.this.mKeyValues.putAll(cm.getUserSessionKeys());
							new ServerCall(mContext, mScript, mMethod, mKeyValues, mProgressMessage, mLsu) //
							.setOnCompleteListener(mListener) //
							.setIgonreErrors(igonreErrors) //
							.setOnErrorDialogClickListener(mErrorClickListener) //
							.setHandleErrors(false) //
							.execute();
						}
					}
				}) //
				.setIgonreErrors(false) //
				.setHandleErrors(false) //
				.setOnErrorDialogClickListener(new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						// Logout only happens from an Activity, since a new screen must be started
						// and the current one finished.
						if (mContext instanceof Activity)
						{
							final Activity A = (Activity) mContext;
							cm.setUser(null);
							cm.logout();

							// Cleared stored credentials keep the app from logging back in with
							// them.
							cm.getCommonStorageEditor() //
							.putString("currentEmail", "") //
							.putString("currentPassword", "") //
							.commit();

							A.startActivity(new Intent(A, FragmentTabs.class).setFlags(
									Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION));
							A.finish();
						}
					}
				}) //
				.execute();

				output = true;
			}
		}

		return output;
	}

	public ServerCall setOnCompleteListener(final OnCompleteListener listener)
	{
		mListener = listener;
		return this;
	}

	public ServerCall setOnErrorDialogClickListener(final DialogInterface.OnClickListener listener)
	{
		mErrorClickListener = listener;
		return this;
	}

	public OnCompleteListener getOnCompleteListener()
	{
		return mListener;
	}

	public Context getContext()
	{
		return this.mContext;
	}

	/**
	 * The first pair gets "?" and the rest "&"; pair order follows HashMap iteration and is not
	 * fixed. A null or empty map yields an empty string, e.g. {"id"="7"} gives "?id=7".
	 */
	private static String getQueryLine(final Map<String, String> keyValues)
	{
		final StringBuilder output = new StringBuilder();
		if (keyValues != null && !keyValues.isEmpty())
		{
			int i = 0;
			for (final Map.Entry<String, String> e : keyValues.entrySet())
			{
				output.append(appendPair(i == 0, e.getKey(), e.getValue()));
				i++;
			}
		}

		return output.toString();
	}

	/**
	 * Only the value is encoded, as UTF-8; the key goes in as is. If encoding fails, such as on a
	 * null value, the pair ends at "=".
	 */
	private static String appendPair(final boolean isFirst, final String key, final String value)
	{
		final StringBuilder output = new StringBuilder();

		output.append(isFirst ? "?" : "&");
		output.append(key);
		output.append("=");
		try
		{
			output.append(URLEncoder.encode(value, "UTF-8"));
		}
		catch (final Exception e)
		{
			Log.w("Failed to encode value: " + value, e);
		}

		// convert plus to %20 for a space...
		return output.toString().replaceAll("[+]", "%20");
	}

	// ////////////////////////////////////////////////
	// / Complete Listener
	// ////////////////////////////////////////////////

	public interface OnCompleteListener
	{
		/**
		 * parsedResponse is null when the content could not be parsed.
		 */
		void onComplete(RestResponse response, ResponseObject parsedResponse);
	}

	// ////////////////////////////////////////////////
	// / Getters / Setters
	// ////////////////////////////////////////////////

	public boolean isIgonreErrors()
	{
		return igonreErrors;
	}

	public ServerCall setIgonreErrors(final boolean igonreErrors)
	{
		this.igonreErrors = igonreErrors;
		return this;
	}

	// ////////////////////////////////////////////////
	// / Response Listeners
	// ////////////////////////////////////////////////

	public boolean isHandleErrors()
	{
		return handleErrors;
	}

	public ServerCall setHandleErrors(final boolean handleErrors)
	{
		this.handleErrors = handleErrors;
		return this;
	}

	public OnServerError getOnErrorListener()
	{
		return mErrorListener;
	}

	public ServerCall setOnErrorListener(final OnServerError mErrorListener)
	{
		this.mErrorListener = mErrorListener;
		return this;
	}

	public static interface OnServerError
	{
		// Returns whether the error was handled; false shows the default
		// error dialog.
		boolean onError(ResponseObject parsedObject);
	}

	// ////////////////////////////////////////////////
	// / Scripts and Methods
	// ////////////////////////////////////////////////

	public static interface Script
	{
		/**
		 * Each ends with a slash so a Method name can follow directly.
		 */
		String ACCOUNT = "api/account/";
		String CAMERA = "api/camera/";
		String IO = "api/io/";
		String MOBILE = "api/mobile/";
		String MOTION_AND_RECORDING = "api/motrec/";
		String PTZ = "api/ptz/";
		String PUBLIC = "api/public/";
		String USER = "api/user/";
	}

	/**
	 * Appended right after a Script and before the query line.
	 */
	public static interface Method
	{
		String ADD_CAMERA = "addCamera";

		String ADD_FAVORITE = "addFavorite";

		String ADD_FOLDER = "addFolder";

		String ADD_REGISTRATION_ID = "addAndroidRegistrationId";

		String DELETE_CAMERA = "deleteCamera";

		String DELETE_FAVORITE = "deleteFavorite";

		String DELETE_FOLDER = "deleteFolder";

		String DELETE_REGISTRATION_ID = "deleteRegistrationId";

		String GET_CAMERAS = "getCameras";

		String GET_CAMERA_TREE = "getCameraTree";

		String GET_COLOR_SCHEME = "getColorScheme";

		String GET_CURRENT_TIME = "getCurrentTime";

		String GET_DAYS_RECORDINGS = "getDaysWithRecordings";

		String GET_FAVORITES = "getFavorites";

		String GET_FOLDERS = "getFolders";

		String GET_LOCAL_SERVER_INFO = "getLocalServerInfoIPhone";

		String GET_NOTIFICATIONS = "getNotifications";

		String GET_OUTPUT_STATUS = "getOutputStatus";

		String GET_PUBLIC_CAMERA_LIST = "getPublicCameraList";

		String GET_RECORDINGS = "getRecordings";

		String GET_SERVER_INFO = "getServerInfo";

		String GET_SUPPORTED_MODELS = "getSupportedModels";

		String LOGIN = "login";

		String LOGOUT = "logout";

		String MOVETO_CENTER = "moveToCenter";

		String MOVETO_DIRECTION = "moveToDirection";

		String MOVE_CAMERA = "moveCamera";

		String SET_NOTIFICATIONS = "setNotifications";

		String SET_OUTPUT = "setOutput";

		String TRIGGER_RECORDING = "triggerRecording";

		String UPDATE_CAMERA = "updateCamera";

		String UPDATE_FOLDER = "updateFolder";
	}
}
