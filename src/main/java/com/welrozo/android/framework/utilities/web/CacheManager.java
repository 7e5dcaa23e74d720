package com.welrozo.android.framework.utilities.web;

import android.content.Context;

import com.welrozo.android.framework.utilities.Log;
import com.welrozo.android.framework.utilities.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.GregorianCalendar;

import org.apache.http.HttpEntity;

/**
 * Process-wide singleton storing responses under the MD5 of the URL: raw body as .file, serialized
 * response as .object.
 */
public class CacheManager {
	private static final String		CACHE_FILE_ENDING		= ".file";

	private static final String		CACHE_RESPONSE_ENDING	= ".object";

	private static CacheManager	instance				= null;

	private boolean				isEnabled				= true;

	private File					mDirectory;

	private CacheManager(final Context context) {
		mDirectory = context.getCacheDir();
	}

	/**
	 * Only the first caller's context is used; later contexts are ignored.
	 */
	public static CacheManager getInstance(final Context context) {
		if (instance == null) {
			instance = new CacheManager(context);
		}

		return instance;
	}

	/**
	 * Non-directories and missing paths are silently rejected.
	 */
	public void setCacheDirectory(final File directory) {
		if (directory != null && directory.isDirectory() && directory.exists()) {
			mDirectory = directory;
		}
	}

	/**
	 * Reads the entity once, both writing the body file and collecting the bytes for the response
	 * content. A body that cannot be read whole throws, and nothing is cached for it.
	 */
	public boolean addToCache(final String url, final RestResponse response,
			final HttpEntity entity) throws IOException {
		boolean output = false;
		if (isEnabled) {
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			final String cacheFilename = Utils.getMd5(url);

			if (entity != null) {
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					is = new Utils.FlushedInputStream(entity.getContent());
					fos = new FileOutputStream(new File(mDirectory,
							cacheFilename + CACHE_FILE_ENDING));
					byte[] buffer = new byte[1024];
					int len = 0;

					while ((len = is.read(buffer)) > 0) {
						// The bytes are decoded once, whole, so a character split across two
						// chunks stays one character.
						body.write(buffer, 0, len);
						fos.write(buffer, 0, len);
					}

					fos.flush();
					entity.consumeContent();
				} catch (final IOException e) {
					// A body cut short fails the request as a dropped connection does, instead of
					// being kept as a valid copy.
					Log.w("Failed adding to cache: ", e);
					throw e;
				} finally {
					if (fos != null) {
						fos.close();
					}
					if (is != null) {
						is.close();
					}
				}
			}

			if (response != null) {
				response.setContent(body.toString("UTF-8"));
				response.setCacheTime(new GregorianCalendar().getTimeInMillis());
				// The stored copy is flagged as cached, then the flag is cleared on the live
				// object the caller keeps.
				response.setFromCache(true);
				Utils.serializeObject(response, new File(mDirectory, cacheFilename
						+ CACHE_RESPONSE_ENDING));
				response.setFromCache(false);
			}

			output = true;
		}

		return output;
	}

	public RestResponse getResponse(final String url) {
		RestResponse output = null;
		final File file = new File(mDirectory, Utils.getMd5(url) + CACHE_RESPONSE_ENDING);
		if (file != null && file.exists()) {
			try {
				output = (RestResponse) Utils.deserializeObject(file);
			} catch (final Exception e) {
				Log.w("Failed to deserialize response");
			}
		}
		return output;
	}

	public File getFile(final String url) {
		return new File(mDirectory, Utils.getMd5(url) + CACHE_FILE_ENDING);
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(final boolean isEnabled) {
		this.isEnabled = isEnabled;
	}
}
