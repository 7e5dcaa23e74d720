/*
 * Runs one RestRequest on an AsyncTask worker and reports its response to registered listeners in
 * two steps. onTaskEnding runs on the worker thread right after the request returns; onComplete
 * runs later in onPostExecute. Neither is called once the task is cancelled.
 */
package com.welrozo.android.framework.utilities.web;

import android.os.AsyncTask;

import java.util.ArrayList;

public class BackgroundTask extends AsyncTask<Void, Void, RestResponse> {
	private RestRequest					request;
	private ArrayList<OnCompleteListener>	mListeners	= new ArrayList<OnCompleteListener>();

	public static interface OnCompleteListener {
		public void onComplete(RestResponse output);

		public void onTaskEnding(RestResponse output);
	}

	public BackgroundTask(final RestRequest request) {
		init(request, null);
	}

	public BackgroundTask(final RestRequest request, final OnCompleteListener complete) {
		init(request, complete);
	}

	/**
	 * Ignores null and listeners already registered, and returns this so calls can be chained.
	 */
	public BackgroundTask setOnCompleteListener(final OnCompleteListener complete) {
		if (complete != null && !mListeners.contains(complete)) {
			mListeners.add(complete);
		}
		return this;
	}

	private void init(final RestRequest request, final OnCompleteListener complete) {
		this.request = request;
		setOnCompleteListener(complete);
	}

	@Override
	protected RestResponse doInBackground(final Void... params) {
		final RestResponse output = request.request();
		// Still on the worker thread here, so these listeners must not touch the UI.
		if (!isCancelled()) {
			for (final OnCompleteListener listener : mListeners) {
				listener.onTaskEnding(output);
			}
		}

		return output;
	}

	@Override
	protected void onPostExecute(final RestResponse output) {
		if (!isCancelled()) {
			for (final OnCompleteListener listener : mListeners) {
				listener.onComplete(output);
			}
		}
	}
}
