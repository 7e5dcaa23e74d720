/*
 * Keeps a list of BackgroundTasks, starts them together or one at a time, and reports progress to
 * a single listener. Starting a task attaches a listener that counts successes and failures and
 * removes the finished task from the list, so the list always holds the tasks not yet finished. In
 * ordered mode each completion starts whatever task is now first. Stopping sets a flag that
 * silences progress callbacks and ends ordered chaining for the whole manager.
 */
package com.welrozo.android.framework.utilities.web;

import com.welrozo.android.framework.utilities.Log;

import java.util.ArrayList;

public class BackgroundTaskManager extends ArrayList<BackgroundTask> {
	private static final long	serialVersionUID	= 6165255574674421210L;
	private int					mSucceedCount		= 0;
	private int					mFailedCount		= 0;
	/**
	 * -1 means no task has started yet; the first execute records the time, and it is never reset.
	 */
	private long				mStartTime			= -1;
	private boolean				isOrderedMode		= false;
	private boolean				isStopped			= false;
	private OnProgressListener	mListener;

	public interface OnProgressListener {
		public void onTaskEnding(RestResponse response, int remainder, int succeedCount,
				int failedCount);

		public void onComplete(RestResponse response, int remainder, int succeedCount,
				int failedCount);
	}

	public void setOnProgressListener(final OnProgressListener listener) {
		mListener = listener;
	}

	/**
	 * Runs one task at a time: the finished task is removed in onTaskEnding before onComplete
	 * calls startFirst, so index 0 is then the next task. For [A, B, C], A runs and is removed,
	 * then B starts.
	 */
	public void startInOrder() {
		isOrderedMode = true;

		startFirst();
	}

	public void startFirst() {
		start(0);
	}

	/**
	 * Starts every task at once, each on its own AsyncTask.
	 */
	public synchronized void start() {
		if (!isEmpty()) {
			for (final BackgroundTask task : this) {
				start(task);
			}
		}
	}

	public void start(final int task) {
		if (task >= 0) {
			if (!isEmpty() && task < size()) {
				start(get(task));
			}
		}
	}

	public void start(final BackgroundTask task) {
		// A task that is not in this list is ignored.
		if (!isEmpty() && contains(task)) {
			execute(task);
		}
	}

	public synchronized void stop() {
		if (!isEmpty()) {
			for (final BackgroundTask task : this) {
				stop(task);
			}
		}
	}

	public void stop(final int task) {
		if (task >= 0) {
			if (!isEmpty() && task < size()) {
				stop(get(task));
			}
		}
	}

	public void stop(final BackgroundTask task) {
		if (!isEmpty() && contains(task)) {
			// Set even when a single task is stopped and never cleared, so afterwards no task's
			// callbacks reach the progress listener and ordered mode stops chaining.
			isStopped = true;
			task.cancel(true);
		}
	}

	private void setStartTime() {
		if (mStartTime == -1) {
			mStartTime = System.currentTimeMillis();
		}
	}

	private void execute(final BackgroundTask task) {
		try {
			if (!isEmpty() && contains(task)) {
				setStartTime();
				task.setOnCompleteListener(new BackgroundTask.OnCompleteListener() {
					@Override
					public void onComplete(final RestResponse output) {
						if (mListener != null && isStopped == false) {
							// The task was already removed in onTaskEnding, so size() is the
							// number of tasks still pending.
							mListener.onComplete(output, size(), mSucceedCount, mFailedCount);
						}

						if (isOrderedMode && isStopped == false) {
							startFirst();
						}
					}

					@Override
					public void onTaskEnding(final RestResponse output) {
						// Runs on the worker thread, so counts and list removal wait for a start()
						// that is still going through the list.
						synchronized (BackgroundTaskManager.this) {
							if (output.isSuccessful()) {
								mSucceedCount += 1;
							} else {
								mFailedCount += 1;
							}

							remove(task);
						}

						if (isEmpty()) {
							// Integer division truncates, so 12,500 ms reports 12 seconds.
							final long seconds = (System.currentTimeMillis() - mStartTime) / 1000;
							Log.d("all tasks finished in " + seconds + " seconds");
						}

						if (mListener != null && isStopped == false) {
							mListener.onTaskEnding(output, size(), mSucceedCount, mFailedCount);
						}
					}
				});

				// An AsyncTask can be executed only once, so starting the same task again throws
				// and is logged below.
				task.execute();
			}
		} catch (final Exception e) {
			Log.e("Failed to execute task", e);
		}
	}
}
