/*
 * Stand-in for the old C2DM push client library's C2DMessaging, which is not served by any
 * registry. With no push service on these machines, register() answers at once the way the
 * service would: the app's receiver is started with a registration carrying a newly made id.
 */
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class C2DMessaging {
	private static final String PREFERENCES = "com.google.android.c2dm";
	private static final String REGISTRATION_ID = "dm_registration";

	/**
	 * The id the receiver was last registered with, "" when none.
	 */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(REGISTRATION_ID, "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(REGISTRATION_ID, registrationId).commit();
	}

	public static void register(Context context, String senderId) {
		Intent registration = new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT)
				.setPackage(context.getPackageName())
				.putExtra(C2DMBaseReceiver.EXTRA_REGISTRATION_ID, senderId + ":" + UUID.randomUUID());
		context.startService(registration);
	}
}
