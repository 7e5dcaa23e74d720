package com.valberia.android.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welrozo.android.framework.utilities.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Reads a multipart JPEG stream frame by frame. Each part's headers give its Content-Length and,
 * when the stream was asked for with include_timestamps=true, the frame time: "X-Timestamp" holds
 * the frame's epoch milliseconds, the older "X-Time-Offset" its milliseconds from the stream's
 * start.
 */
public class MjpegInputStream extends DataInputStream {
	private static final String CONTENT_LENGTH = "content-length:";
	private static final String TIMESTAMP = "x-timestamp:";
	private static final String OLD_TIMESTAMP = "x-time-offset:";

	/**
	 * Whether the last frame read carried the older, relative time stamp.
	 */
	public static boolean isOldFormatTimeStamp = false;

	private final DefaultHttpClient mHttpclient;
	private int mContentLength = 0;
	private long mCurrentTimeOffset = 0;

	public MjpegInputStream(InputStream in, DefaultHttpClient httpclient) {
		super(in);
		mHttpclient = httpclient;
	}

	/**
	 * Opens the stream; null when it cannot be reached or does not answer 200.
	 */
	public static MjpegInputStream read(String url) {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpResponse res = httpclient.execute(new HttpGet(url));
			if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK || res.getEntity() == null) {
				httpclient.getConnectionManager().shutdown();
				return null;
			}
			return new MjpegInputStream(res.getEntity().getContent(), httpclient);
		} catch (Exception e) {
			Log.w("Failed to open mjpeg stream " + url, e);
			httpclient.getConnectionManager().shutdown();
			return null;
		}
	}

	/**
	 * The next frame; EOFException when the stream ends.
	 */
	public Bitmap readMjpegFrame() throws IOException {
		int length = -1;
		String line;
		// Skips the boundary and reads the part headers up to the blank line after them.
		while ((line = readHeaderLine()) != null) {
			String header = line.trim().toLowerCase();
			if (header.length() == 0) {
				if (length >= 0) {
					break;
				}
			} else if (header.startsWith(CONTENT_LENGTH)) {
				length = Integer.parseInt(header.substring(CONTENT_LENGTH.length()).trim());
			} else if (header.startsWith(TIMESTAMP)) {
				mCurrentTimeOffset = Long.parseLong(header.substring(TIMESTAMP.length()).trim());
				isOldFormatTimeStamp = false;
			} else if (header.startsWith(OLD_TIMESTAMP)) {
				mCurrentTimeOffset = Long.parseLong(header.substring(OLD_TIMESTAMP.length()).trim());
				isOldFormatTimeStamp = true;
			}
		}
		if (line == null) {
			throw new EOFException("End of mjpeg stream");
		}
		byte[] frame = new byte[length];
		readFully(frame);
		mContentLength = length;
		return BitmapFactory.decodeByteArray(frame, 0, length);
	}

	private String readHeaderLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = read()) != -1 && c != '\n') {
			line.write(c);
		}
		if (c == -1 && line.size() == 0) {
			return null;
		}
		return line.toString("ISO-8859-1");
	}

	public int getContentLength() {
		return mContentLength;
	}

	/**
	 * The time stamp of the last frame read, 0 before any frame carried one.
	 */
	public long getCurrentTimeOffset() {
		return mCurrentTimeOffset;
	}

	public DefaultHttpClient getHttpclient() {
		return mHttpclient;
	}
}
