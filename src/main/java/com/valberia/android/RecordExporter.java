/*
 * Downloads a recording from an HTTP URL into the public Movies directory, running as a started
 * service with one background thread per request. onStartCommand passes the URL and file name
 * extras to saveMovie. saveMovie checks external storage, skips URLs already requested, posts an
 * ongoing progress notification and starts the worker thread. The worker streams the response to
 * disk and posts progress updates and the final notification cancel through mHandler. For a
 * finished file it asks the media scanner to index it, and it reports any failure with a log entry
 * and a toast.
 */
package com.valberia.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.welrozo.android.framework.utilities.Log;
import com.welrozo.android.framework.utilities.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RecordExporter extends Service {

	/**
	 * Set to the service itself in onCreate; the worker thread uses it for the media scan and the
	 * failure toast.
	 */
	private Context mContext;
	/**
	 * Created in the constructor, so its runnables run on the thread that built the service; the
	 * worker thread posts notification updates and toasts through it.
	 */
	private Handler mHandler;
	private NotificationManager mNotificationManager;
	/**
	 * Every URL requested during this service instance; entries are never removed, so a URL is
	 * downloaded at most once per instance, and the list size gives each download its notification
	 * id.
	 */
	private ArrayList<String> urls = new ArrayList<String>();

	public RecordExporter() {
		mHandler = new Handler();

	}

	@Override
	public IBinder onBind(Intent arg0) {
		// The service is only started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		// A restart of the sticky service comes with no intent and, like a start without both
		// extras, is ignored.
		String url =intent != null ? intent.getStringExtra("url") : null;
		String filename =intent != null ? intent.getStringExtra("filename") : null;
		if(url!=null&&filename!=null)
			saveMovie(url, filename);
		return super.onStartCommand(intent, flags, startId);
	}

	private void saveMovie(String srcUrl, String dstfilename) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			if (!urls.contains(srcUrl)) {
				urls.add(srcUrl);
				// Notification id: the first download gets 1, the second 2, and so on; the worker
				// captures it to update and cancel its own notification.
				final int currentDownload = urls.size();
				final Notification notification = new Notification(R.drawable.ic_launcher, "CameraManager", System.currentTimeMillis());

				RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.record_export_notification);
				contentView.setTextViewText(R.id.label, "Downloading "+dstfilename);
				contentView.setProgressBar(R.id.progressBar, 100, 0, false);
				notification.contentView = contentView;
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
				notification.flags|=Notification.FLAG_ONLY_ALERT_ONCE;
				notification.contentIntent = PendingIntent.getActivity(this, 0, new Intent(), Intent.FLAG_ACTIVITY_NEW_TASK);
				mNotificationManager.notify(currentDownload, notification);

				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
							File dstFile = new File(path, dstfilename);
							// The canonical path must lie inside the Movies directory; a name such
							// as ../x.mp4 resolves outside it and is rejected before any file or
							// network work.
							if (!dstFile.getCanonicalPath().startsWith(path.getCanonicalPath() + File.separator)) {
								throw new IOException("Invalid file name: " + dstfilename);
							}
							path.mkdirs();
							HttpParams httpParameters = new BasicHttpParams();
							// Ten-second limits for connecting and for each wait on socket data.
							HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
							HttpConnectionParams.setSoTimeout(httpParameters, 10000);
							final HttpClient client = new DefaultHttpClient(httpParameters);
							final HttpGet getRequest = new HttpGet(srcUrl);
							try {
								HttpResponse getResponse = client.execute(getRequest);
								final HttpEntity getResponseEntity = getResponse.getEntity();

								if (getResponseEntity != null) {

									InputStream inputStream = null;
									FileOutputStream out = null;
									try {
										inputStream = new Utils.FlushedInputStream(getResponseEntity.getContent());

										out = new FileOutputStream(dstFile);

										byte[] buffer = new byte[1024];
										int len = 0;
										int downloaded = 0;
										int percentage = 0;
										while ((len = inputStream.read(buffer)) > 0) {
											out.write(buffer, 0, len);
											downloaded += len;
											// Percentage of the response length; a reply of unknown
											// length stays at 0.
											long length = getResponseEntity.getContentLength();
											// The long multiply keeps downloaded*100 from
											// overflowing int past about 21 MB; for example 512000
											// of 1024000 bytes gives 50. Only a changed percentage
											// posts an update, so at most about 100 are sent.
											int newPercentage = (int) (length > 0 ? downloaded * 100L / length : 0);
											if (percentage != newPercentage) {
												percentage = newPercentage;
												final int progress = percentage;
												mHandler.post(new Runnable() {
													public void run() {
														// Runs on the handler's thread; the same
														// Notification object is changed and re-posted under
														// its id.
														notification.contentView.setProgressBar(R.id.progressBar, 100, progress, false);
														mNotificationManager.notify(currentDownload, notification);
													};
												});
											}
										}
									} catch (Exception e) {
										Log.e("Failed to download file", e);
										// A partial file is not kept as a finished movie.
										dstFile.delete();
										throw e;
									} finally {
										if (out != null) {
											out.close();
										}
										if (inputStream != null) {
											inputStream.close();
										}
										// Releases any remaining entity content after both streams
										// are closed.
										getResponseEntity.consumeContent();
									}
								}
							} catch (Exception e) {
								// Aborting the request releases the connection before the outer
								// handler logs and shows the toast.
								getRequest.abort();
								throw e;
							} finally {
								if (client != null) {
									// Frees this client's connections on success and failure
									// alike.
									client.getConnectionManager().shutdown();
								}
							}
							// Reached only when the download succeeded.
							MediaScannerConnection.scanFile(mContext, new String[] { dstFile.toString() }, null, null);
						} catch (Exception e) {
							Log.e("Failed to download file", e);
							mHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(mContext, getString(R.string.download_failed, dstfilename), Toast.LENGTH_LONG).show();
								};
							});
						}

						// Runs after success or failure, removing the ongoing notification.
						mHandler.post(new Runnable() {
							public void run() {
								mNotificationManager.cancel(currentDownload);
							};
						});
					}
				}).start();
			}
		} else {
			// Runs on the calling thread when storage is not mounted; no notification is shown and
			// the URL is not recorded, so a later request can try again.
			Toast.makeText(mContext, R.string.sd_mount_error, Toast.LENGTH_LONG).show();
		}
	}

}
