/*
 * Demo camera whose snapshot and stream URLs come from its own URL value plus its camera id,
 * without server or session data; the app argument is not used.
 */
package com.valberia.android.model;

import android.os.Parcelable;

import com.valberia.android.CameraManager;
import com.welrozo.android.framework.utilities.XMLObject;

public class DemoCameraItem extends CameraItem implements Parcelable {

	private static final long serialVersionUID = 8415109596674839825L;

	public static final String URL = "URL";

	public DemoCameraItem(XMLObject obj) {
		super(obj);
	}

	@Override
	public String getURL(CameraManager app) {
		return getValue(URL) + "api/snapshots/getSnapshot?camera_id=" + getID();
	}

	@Override
	public String getStreamURL(CameraManager app) {
		return  getValue(URL) + "stream/mjpeg/?camera_id=" + getID();
	}
}
