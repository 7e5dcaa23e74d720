package com.welrozo.android.framework.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.welrozo.android.framework.utilities.Utils;
import com.welrozo.android.framework.utilities.web.CacheManager;

import java.io.File;

/**
 * An ImageView that fetches its picture from a URL off the UI thread, showing a placeholder
 * until it arrives.
 */
public class WebImageView extends ImageView {
	private String mUrl;
	private int mPlaceholder = 0;
	private boolean mCacheEnabled = true;
	private AsyncTask<Void, Void, Bitmap> mTask;

	public WebImageView(final Context context) {
		super(context);
	}

	public WebImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public WebImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setUrl(final String url) {
		mUrl = url;
	}

	public void setPlaceholderResource(final int resId) {
		mPlaceholder = resId;
	}

	public void setCacheEnabled(final boolean enabled) {
		mCacheEnabled = enabled;
	}

	/**
	 * With caching on, the picture is kept in the CacheManager's file for the URL and reused
	 * unless refresh is set; with caching off it is always fetched again.
	 */
	public void download(final boolean refresh) {
		cancel();
		if (mPlaceholder != 0) {
			setImageResource(mPlaceholder);
		}
		if (mUrl == null) {
			return;
		}
		final String url = mUrl;
		final boolean cacheEnabled = mCacheEnabled;
		final Context context = getContext();
		mTask = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(final Void... params) {
				final File cached = CacheManager.getInstance(context).getFile(url);
				if (cacheEnabled && !refresh && cached.exists()) {
					return BitmapFactory.decodeFile(cached.getPath());
				}
				final File file = Utils.downloadFile(url, context.getCacheDir(), true);
				if (file == null) {
					return null;
				}
				final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
				if (cacheEnabled) {
					file.renameTo(cached);
				} else {
					file.delete();
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(final Bitmap bitmap) {
				if (bitmap != null && !isCancelled()) {
					setImageBitmap(bitmap);
				}
			}
		};
		mTask.execute();
	}

	public void cancel() {
		if (mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}
	}
}
