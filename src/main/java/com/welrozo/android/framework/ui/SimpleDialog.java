package com.welrozo.android.framework.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welrozo.android.framework.utilities.Log;

/**
 * An alert with a title, a message and one OK button.
 */
public class SimpleDialog {
	private final String mTitle;
	private final String mMessage;

	public SimpleDialog(final String title, final String message) {
		mTitle = title;
		mMessage = message;
	}

	public void show(final Context context) {
		show(context, null);
	}

	/**
	 * The listener, when given, is called when OK is pressed. A context that cannot show dialogs
	 * gets nothing.
	 */
	public void show(final Context context, final DialogInterface.OnClickListener listener) {
		try {
			new AlertDialog.Builder(context).setTitle(mTitle).setMessage(mMessage)
					.setPositiveButton(android.R.string.ok, listener).create().show();
		} catch (final Exception e) {
			Log.w("Failed to show dialog: " + mMessage, e);
		}
	}
}
