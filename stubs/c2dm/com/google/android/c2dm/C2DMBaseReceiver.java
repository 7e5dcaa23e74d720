/*
 * Stand-in for the old C2DM push client library's base receiver, which is not served by any
 * registry. Only the members the app calls. The app's receiver is a Service: registration
 * intents go to onRegistered / onError / onUnregistered (a new id is kept so that
 * C2DMessaging.getRegistrationId returns it), message intents to onMessage.
 */
package com.google.android.c2dm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class C2DMBaseReceiver extends Service {
	public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";

	private final String senderId;

	public C2DMBaseReceiver(String senderId) {
		this.senderId = senderId;
	}

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	public void onRegistered(Context context, String registrationId) {
	}

	public void onUnregistered(Context context) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
				handleRegistration(intent);
			} else if (C2DM_INTENT.equals(intent.getAction())) {
				onMessage(this, intent);
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private void handleRegistration(Intent intent) {
		String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
		String error = intent.getStringExtra(EXTRA_ERROR);
		if (error != null) {
			onError(this, error);
		} else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
			C2DMessaging.setRegistrationId(this, "");
			onUnregistered(this);
		} else if (registrationId != null) {
			C2DMessaging.setRegistrationId(this, registrationId);
			onRegistered(this, registrationId);
		}
	}
}
