package com.welrozo.android.framework.utilities;

/**
 * Logging front for the framework and the app: every message goes to android.util.Log under one
 * tag.
 */
public class Log {
	private static final String TAG = "welrozo";

	public static void d(final String message) {
		android.util.Log.d(TAG, String.valueOf(message));
	}

	public static void i(final String message) {
		android.util.Log.i(TAG, String.valueOf(message));
	}

	public static void w(final String message) {
		android.util.Log.w(TAG, String.valueOf(message));
	}

	public static void w(final String message, final Throwable t) {
		android.util.Log.w(TAG, String.valueOf(message), t);
	}

	public static void e(final String message) {
		android.util.Log.e(TAG, String.valueOf(message));
	}

	public static void e(final String message, final Throwable t) {
		android.util.Log.e(TAG, String.valueOf(message), t);
	}
}
