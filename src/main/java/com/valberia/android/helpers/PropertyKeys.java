/*
 * String keys for stored values: demo cameras and the saved login email and password.
 */
package com.valberia.android.helpers;

public interface PropertyKeys {
	public static final String DEMO_CAMERAS = "demoCameras";
	public static final String CURRENT_EMAIL = "currentEmail";
	public static final String CURRENT_PASSWORD = "currentPassword";
}
