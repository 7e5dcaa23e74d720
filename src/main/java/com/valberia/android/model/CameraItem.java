/*
 * Camera entry from the camera feed: it reads flags and fields from its XML values and builds
 * snapshot and stream URLs. Most URLs start from ServerCall.getServerUrl with the attached LSU
 * server, if any, and add the camera id and, when a user is logged in, session and user ids. H.264
 * streams use an RTSP address taken from the LSU server, from a given ServerInfo, or from the
 * user's server. The LSU item is parcelled along with the XML data.
 */
package com.valberia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valberia.android.CameraManager;
import com.valberia.android.utilities.ServerCall;
import com.welrozo.android.framework.utilities.XMLObject;

public class CameraItem extends CamerasFeedItem implements Parcelable {

	private static final long serialVersionUID = 8415109596674839825L;

	public static final String TAG = "Camera";

	public static final String CAMERA_ID = "CameraId";

	public static final String FOLDER_ID = "FolderId";

	public static final String USERNAME = "Username";

	public static final String PASSWORD = "Password";

	private static final String CAN_RELAY_IO = "CanRelayIO";

	private static final String REC_VIDEO_MODE = "RecVideoMode";

	public static final String LOCAL_URL = "LocalURL";

	public static final String GLOBAL_URL = "GlobalURL";

	public static final String MODEL = "Model";

	private static final String SUPPORTS_PAN_TILT = "SupportsPanTilt";

	private static final String SUPPORTS_ZOOM = "SupportsZoom";

	public static final String IS_AVAILABLE = "IsAvailable";

	public static final String BRAND = "Brand";

	private static final String YES = "yes";

	private static final String NO = "no";

	public static final String DIRECTION_LEFT = "Left";

	public static final String DIRECTION_RIGHT = "Right";

	public static final String DIRECTION_UP = "Up";

	public static final String DIRECTION_DOWN = "Down";

	public static final String DIRECTION_IN = "In";

	public static final String DIRECTION_OUT = "Out";

	/**
	 * Set by CamerasFeedItem.parse when this camera's ServerId matches a server; null when no
	 * server matches.
	 */
	private LSUItem lsuItem;

	public CameraItem(Parcel in) {
		super(in);
		// Read after the superclass data, matching the write order in writeToParcel.
		lsuItem = in.readParcelable(LSUItem.class.getClassLoader());
	}

	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(lsuItem, flags);
	}

	public CameraItem(XMLObject obj) {
		super(obj);
	}

	public String getID() {
		return getValue(CAMERA_ID);
	}

	public String getFolderID() {
		return getValue(FOLDER_ID);
	}

	/**
	 * A missing mode defaults to "jpeg", so cameras without one count as Motion JPEG; the match
	 * ignores case.
	 */
	public boolean isMotionJPEG() {
		return getValue(REC_VIDEO_MODE, "jpeg").equalsIgnoreCase("jpeg");
	}

	public boolean isAvailable() {
		// The yes/no flags default to "no" and match "yes" in any case, so a missing or other
		// value gives false.
		return getValue(IS_AVAILABLE, NO).equalsIgnoreCase(YES);
	}

	public boolean isSupportsPanTilt() {
		return getValue(SUPPORTS_PAN_TILT, NO).equalsIgnoreCase(YES);
	}

	public boolean isSupportsZoom() {
		return getValue(SUPPORTS_ZOOM, NO).equalsIgnoreCase(YES);
	}

	public boolean isCanRelayIO() {
		return getValue(CAN_RELAY_IO, NO).equalsIgnoreCase(YES);
	}

	public String getUsername() {
		return getValue(USERNAME);
	}

	public String getPassword() {
		return getValue(PASSWORD);
	}

	public String getGlobalURL() {
		return getValue(GLOBAL_URL);
	}

	public String getLocalURL() {
		return getValue(LOCAL_URL);
	}

	public String getModel() {
		return getValue(MODEL, "");
	}

	public String getBrand() {
		return getValue(BRAND);
	}

	public String getURL(CameraManager app) {
		// For camera 42 with a user: server URL +
		// "api/snapshots/getSnapshot?camera_id=42&session_id=S&user_id=U"; without a user, the
		// session and user parts are left off.
		String out = ServerCall.getServerUrl(app, false, lsuItem, null) + "api/snapshots/getSnapshot?camera_id=" + getID();
		User usr = app.getUser();
		if (usr != null)
			out += "&session_id=" + usr.getSessionId() + "&user_id=" + usr.getUserId();
		return out;
	}

	private String getStreamServerURL(CameraManager app) {
		String out = "";
		String RecVideoMode = getValue(REC_VIDEO_MODE);
		// Without a mode value, the result is empty, and getStreamURL then returns only the
		// parameters; the choice here uses an exact, case-sensitive "jpeg".
		if (RecVideoMode != null) {
			if (RecVideoMode.equals("jpeg"))
				out = getMotionJpegURL(app);
			else
				out = getH264StreamURL(app, null);
		}
		return out;
	}

	public String getMotionJpegURL(CameraManager app) {
		return ServerCall.getServerUrl(app, false, lsuItem, null) + "stream/jpeg/live/";
	}

	public String getH264StreamURL(CameraManager app, ServerInfo server) {
		String out = "";
		User user = app.getUser();
		if (user != null) {
			// The attached LSU server comes first, then the given server, then the user's own
			// server address; each server value falls back to a default host and the default RTSP
			// port.
			if (lsuItem != null)
				out = "rtsp://" + lsuItem.getValue("GlobalIpAddress", "api.vendor.example") + ":" + lsuItem.getValue("RtspPort", ServerCall.DEFAULT_RTSP_PORT)
						+ "/rtsp/open";
			else if (server != null)
				out = "rtsp://" + server.getValue("GlobalIp", "api.vendor.example") + ":"
						+ server.getValue("RtspPort", ServerCall.DEFAULT_RTSP_PORT) + "/rtsp/open";
			else
				out = "rtsp://" + user.getServerIp() + ":" + user.getRtspPort() + "/rtsp/open";
		}
		return out;
	}

	public String getStreamURLParameters(CameraManager app) {
		String out = "?camera_id=" + getID();
		// The result is "low" only when the app is not in high-bandwidth mode and the stored
		// "bandwidth" flag is false; with the flag absent it defaults to true, giving "high".
		out += "&bandwidth=" + (!app.isHighBandWidth() && !app.getUserStorage().getBoolean("bandwidth", true) ? "low" : "high");
		User usr = app.getUser();
		if (usr != null)
			out += "&user_id=" + usr.getUserId() + "&session_id=" + usr.getSessionId();
		return out;
	}

	public String getStreamURL(CameraManager app) {
		return getStreamServerURL(app) + getStreamURLParameters(app);
	}

	public boolean isLSU() {
		// The server id defaults to "0", so a camera with no ServerId is not LSU.
		return !getServerID().equals("0");
	}

	public LSUItem getLsuItem() {
		return lsuItem;
	}

	public void setLsuItem(LSUItem lsuItem) {
		this.lsuItem = lsuItem;
	}
}
