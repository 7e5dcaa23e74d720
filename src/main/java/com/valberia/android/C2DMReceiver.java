/*
 * Handles push messaging for the app. It obtains or re-sends a C2DM registration id to the server,
 * and it turns incoming push messages into status-bar notifications. getC2DMRegistration and
 * onRegistered both end in registerPushDevice, which posts the id with the logged-in user's
 * session keys and the device id. onMessage reads the cached user, camera list and settings from
 * the app's files directory, finds the camera named in the payload with isItemExists, and builds
 * the message text, using getDownString for outage durations. Everything is gated by the push
 * boolean resource.
 */
package com.valberia.android;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import com.valberia.android.model.CamerasFeedItem;
import com.valberia.android.model.FolderItem;
import com.valberia.android.model.LSUItem;
import com.valberia.android.model.User;
import com.valberia.android.utilities.ServerCall;
import com.google.android.c2dm.C2DMBaseReceiver;
import com.google.android.c2dm.C2DMessaging;
import com.welrozo.android.framework.utilities.Log;
import com.welrozo.android.framework.utilities.Utils;
import com.welrozo.android.framework.utilities.XMLObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

public class C2DMReceiver extends C2DMBaseReceiver {
	/**
	 * Sender id handed to the base receiver in the constructor and to C2DMessaging.register.
	 */
	public static final String GCM_PROJECT_ID = "58312821729";

	/**
	 * EXTRA_TYPE, EXTRA_CAM_ID and EXTRA_DATETIME name extras put on the intent that opens
	 * FragmentTabs. The three keys between them are push payload keys, matched ignoring case in
	 * onMessage.
	 */
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_LSU_DOWN = "SERVER_LSU_DOWN_USER_NOTIFICATION";
	public static final String EXTRA_CAMERA_DOWN = "CAMERA_DOWN";
	public static final String EXTRA_ALARM_MOTION = "ALARM_MOTION";
	public static final String EXTRA_CAM_ID = "cam_id";
	public static final String EXTRA_DATETIME = "datetime";

	/**
	 * Does nothing below Froyo or when push is off. An empty stored id starts a new registration,
	 * whose result arrives later in onRegistered; otherwise the stored id is sent to the server
	 * again on every call.
	 */
	public static void getC2DMRegistration(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO
				&& context.getResources().getBoolean(R.bool.push)) {
			String registrationId = C2DMessaging.getRegistrationId(context);
			if (registrationId.equals(""))
				C2DMessaging.register(context, GCM_PROJECT_ID);
			else
				C2DMReceiver.registerPushDevice(context, registrationId);
			Log.d("restored id: " + registrationId);
		}
	};

	public C2DMReceiver() {
		super(GCM_PROJECT_ID);
	}

	/**
	 * Any exception is logged and yields null, which registerPushDevice still sends as the imei
	 * value.
	 */
	public static String getDeviceID(Context ctx) {
		String uniqueId = null;
		try {
			TelephonyManager manager = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			uniqueId = manager.getDeviceId();
		} catch (Exception ex) {
			Log.w("Error getting device uid", ex);
		}
		return uniqueId;
	}

	/**
	 * The application object must be a CameraManager. It is found from an Activity, a Service or
	 * the Application itself; any other context type leaves it null, so nothing is sent. The
	 * request goes out only for a logged-in user with push enabled, and every exception, including
	 * a failed cast, is only logged.
	 */
	public static void registerPushDevice(Context context, String registrationId) {
		try {
			CameraManager appManager = null;
			if (context instanceof Activity) {
				appManager = (CameraManager) ((Activity) context)
						.getApplication();
			} else if (context instanceof Service) {
				appManager = (CameraManager) ((Service) context)
						.getApplication();
			} else if (context instanceof Application) {
				appManager = (CameraManager) context;
			}
			if (appManager != null && appManager.isLoggedIn())
				if (context.getResources().getBoolean(R.bool.push)) {
					// Copies the session keys into a new map before adding the registration
					// fields, so the added entries stay out of the map getUserSessionKeys
					// returned.
					HashMap<String, String> params = new HashMap<String, String>(
							appManager.getUserSessionKeys());
					params.put("imei", getDeviceID(context));
					params.put("registration_id", registrationId);
					params.put("application_id",
							context.getString(R.string.application_id));
					params.put("gcm", "true");
					new ServerCall(context, "api/mobile/", "addAndroidRegistrationId",
							params, null).execute();
				}
		} catch (Exception e) {
			Log.e("Failed to register C2DM", e);
		}
	}

	@Override
	public void onRegistered(Context context, String registrationId) {
		Log.i("onRegistered: " + registrationId);
		registerPushDevice(context, registrationId);
	}

	@Override
	public void onUnregistered(Context context) {
		Log.i("onUnregistered");
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.w("onError: " + errorId);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onMessage(Context context, Intent receiveIntent) {
		if (context.getResources().getBoolean(R.bool.push)) {
			Notification notification;
			Bundle extras = receiveIntent.getExtras();
			if (extras != null) {
				Log.e(extras.keySet() + "");
				// Only the first key that matches one of the three payload types is handled. The
				// break at the end stops the loop whether or not a notification was posted.
				for (String key : extras.keySet()) {
					if (key.equalsIgnoreCase(EXTRA_ALARM_MOTION)
							|| key.equalsIgnoreCase(EXTRA_CAMERA_DOWN)
							|| key.equalsIgnoreCase(EXTRA_LSU_DOWN)) {

						NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						int icon = R.drawable.ic_launcher;
						CharSequence tickerText = context
								.getString(R.string.app_name);
						long when = System.currentTimeMillis();
						notification = new Notification(icon, tickerText, when);
						Intent notificationIntent = new Intent(context,
								FragmentTabs.class);

						String type = key.toUpperCase();
						String collapseKey = receiveIntent
								.getStringExtra("collapse_key");
						String messageText = "";
						String data = receiveIntent.getStringExtra(key);
						// The payload value must have the form camId:value. Anything that splits
						// into other than two parts leaves messageText empty, so no notification
						// is shown. For "42:17" the camera id is "42" and the time or duration
						// part is "17".
						String[] dataArr = data.split("[:]");
						if (dataArr.length == 2) {
							notificationIntent.putExtra(EXTRA_TYPE, type)
									.putExtra(EXTRA_CAM_ID, dataArr[0])
									.putExtra(EXTRA_DATETIME, dataArr[1])
									.setAction(collapseKey);
							Log.e("Type c2dm:" + type);
							Log.e("Cam ID c2dm: " + dataArr[0]);
							Log.e("DateTime c2dm: " + dataArr[1]);

							User user = null;
							ArrayList<CamerasFeedItem> cameras = null;
							XMLObject settings = null;
							// Any failure while reading the cached files is swallowed. The values
							// not yet read stay null, and the null check below then ends the
							// method without notifying.
							try {
								user = (User) Utils.deserializeObject(new File(
										getFilesDir(), "user.obj"));
								cameras = (ArrayList<CamerasFeedItem>) Utils
										.deserializeObject(new File(
												getFilesDir(),
												user.getUserId()
														+ "_"
														+ "cameras_list.obj"));
								settings = (XMLObject) Utils
										.deserializeObject(new File(
												getFilesDir(), user.getUserId()
														+ "_"
														+ "settings.obj"));
							} catch (Exception e) {
							}

							if (settings == null || cameras == null)
								return;

							CamerasFeedItem camItem = isItemExists(cameras,
									dataArr[0]);
							// A camera id absent from the cached list, including inside folders,
							// also ends the method without a notification.
							if (camItem == null)
								return;

							// Each type is shown only when its setting is not "no". A missing
							// setting defaults to "no", so that type is suppressed.
							if (type.equals(EXTRA_ALARM_MOTION)) {
								if (settings.getValue(
										"motion", "no")
										.equals("no"))
									return;
								// The local zone and DST offsets are added to the payload
								// milliseconds, and the result is formatted in UTC, so the fields
								// show local wall time. In a zone at UTC+2 with no DST, a value of
								// 0 gives 01-01-1970 02:00:00.
								GregorianCalendar calendar = new GregorianCalendar();
								long timeOffset = calendar
										.get(Calendar.ZONE_OFFSET)
										+ calendar
												.get(Calendar.DST_OFFSET);
								Calendar cal = Calendar.getInstance();
								cal.setTimeZone(TimeZone.getTimeZone("UTC"));
								cal.setTimeInMillis(timeOffset
										+ Long.parseLong(dataArr[1]));
								String dateTime = DateFormat.format(
										"dd-MM-yyyy kk:mm:ss", cal).toString();
								messageText = context.getString(
										R.string.push_motion_on_camera,
										camItem.getName(), dateTime);
							} else if (type.equals(EXTRA_CAMERA_DOWN)) {
								if (settings.getValue(
										"cameraDown", "no")
										.equals("no"))
									return;
								// For the two down types the second part is a count of hours,
								// turned into text by getDownString.
								messageText = context
										.getString(R.string.push_camera_is_down,
												camItem.getName(),
												getDownString(dataArr[1]));
							} else if (type.equals(EXTRA_LSU_DOWN)) {
								if (settings.getValue(
										"lsuDown", "no")
										.equals("no"))
									return;
								messageText = context
										.getString(R.string.push_lsu_is_down,
												camItem.getName(),
												getDownString(dataArr[1]));
							}
						}
						// An empty text means the payload did not split into two parts, so nothing
						// is posted.
						if (!messageText.equals("")) {
							notificationIntent
									.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION
											| Intent.FLAG_ACTIVITY_CLEAR_TOP);
							notification.defaults |= Notification.DEFAULT_SOUND;
							notification.flags |= Notification.FLAG_AUTO_CANCEL;
							RemoteViews contentView = new RemoteViews(
									getPackageName(), R.layout.notification);
							contentView.setTextViewText(R.id.title,
									context.getString(R.string.app_name));
							contentView.setTextViewText(R.id.text, messageText);
							notification.contentView = contentView;
							// The request code comes from the current time, so each notification
							// gets its own PendingIntent rather than matching an earlier one that
							// holds older extras.
							notification.contentIntent = PendingIntent
									.getActivity(this,
											(int) System.currentTimeMillis(),
											notificationIntent, 0);
							// The collapse key is used as the notification tag.
							mNotificationManager.notify(collapseKey,
									(int) Math.random(), notification);
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Depth-first search of the camera list. An item whose id matches camId is returned. For a
	 * folder, its LSU item is checked next, then the list that CamerasFeedItem.parse returns for
	 * the folder is searched recursively. Returns null when nothing matches.
	 */
	private CamerasFeedItem isItemExists(ArrayList<CamerasFeedItem> list,
			String camId) {
		CamerasFeedItem item = null;
		for (Iterator<CamerasFeedItem> iterator = list.iterator(); iterator
				.hasNext();) {
			item = iterator.next();
			if (item.getID().equals(camId)) {
				return item;
			} else if (item.isFolderItem()) {
				LSUItem lsuItem = ((FolderItem) item).getLsuItem();
				if (lsuItem != null && lsuItem.getID().equals(camId)) {
					return lsuItem;
				} else {
					CamerasFeedItem subItem = isItemExists(
							CamerasFeedItem.parse(item), camId);
					if (subItem != null) {
						return subItem;
					}
				}
			}
			// Clearing item here makes a list with no match end with null instead of its last
			// element.
			item = null;
		}
		return item;
	}

	// Splits a number of hours into months (30 days), weeks, days and hours
	private String getDownString(String downHours) {
		StringBuilder result = new StringBuilder();
		// Months count as 720 hours and weeks as 168. For 1000 hours, 1 month leaves 280, 1 week
		// leaves 112, and 4 days leave 16 hours. Each nonzero part becomes a plural string, and
		// the parts are joined by spaces; 0 hours gives an empty string.
		int remaining = Integer.parseInt(downHours);
		int months = remaining / 720;
		remaining -= months * 720;
		int weeks = remaining / 168;
		remaining -= weeks * 168;
		int days = remaining / 24;
		remaining -= days * 24;
		int hours = remaining;
		if (months > 0) {
			result.append(getResources().getQuantityString(
					R.plurals.push_month, months, months));
			result.append(" ");
		}
		if (weeks > 0) {
			result.append(getResources().getQuantityString(
					R.plurals.push_weeks, weeks, weeks));
			result.append(" ");
		}
		if (days > 0) {
			result.append(getResources().getQuantityString(R.plurals.push_days,
					days, days));
			result.append(" ");
		}
		if (hours > 0) {
			result.append(getResources().getQuantityString(
					R.plurals.push_hours, hours, hours));
			result.append(" ");
		}
		return result.toString().trim();
	}

}
