package com.welrozo.android.framework.utilities;

import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * File, hashing and stream helpers shared by the framework and the app.
 */
public class Utils {

	public static boolean serializeObject(final Object object, final File file) {
		try {
			final ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			try {
				out.writeObject(object);
			} finally {
				out.close();
			}
			return true;
		} catch (final Exception e) {
			Log.w("Failed to serialize " + file, e);
			return false;
		}
	}

	/**
	 * Returns null for a missing or unreadable file.
	 */
	public static Object deserializeObject(final File file) {
		if (file == null || !file.exists()) {
			return null;
		}
		try {
			final ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (final Exception e) {
			Log.w("Failed to deserialize " + file, e);
			return null;
		}
	}

	public static String getMd5(final String text) {
		try {
			final byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			final StringBuilder out = new StringBuilder();
			for (final byte b : digest) {
				out.append(String.format("%02x", b & 0xff));
			}
			return out.toString();
		} catch (final Exception e) {
			return String.valueOf(text.hashCode());
		}
	}

	/**
	 * The trimmed text of the field.
	 */
	public static String prepare(final EditText field) {
		return field.getText().toString().trim();
	}

	/**
	 * Downloads the URL into dir, named after the URL's hash. An existing file is kept unless
	 * overwrite is set. Returns null when the download fails.
	 */
	public static File downloadFile(final String url, final File dir, final boolean overwrite) {
		final File file = new File(dir, getMd5(url));
		if (file.exists() && !overwrite) {
			return file;
		}
		try {
			final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				final InputStream in = new FlushedInputStream(connection.getInputStream());
				final OutputStream out = new FileOutputStream(file);
				try {
					final byte[] buffer = new byte[4096];
					int read;
					while ((read = in.read(buffer)) > 0) {
						out.write(buffer, 0, read);
					}
				} finally {
					out.close();
					in.close();
				}
			} finally {
				connection.disconnect();
			}
			return file;
		} catch (final Exception e) {
			Log.w("Failed to download " + url, e);
			file.delete();
			return null;
		}
	}

	/**
	 * An input stream whose skip really skips the requested bytes: a short skip is completed by
	 * reading, so decoders that skip over data do not stop early on slow networks.
	 */
	public static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(final InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(final long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					if (read() < 0) {
						break;
					}
					bytesSkipped = 1;
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}
}
