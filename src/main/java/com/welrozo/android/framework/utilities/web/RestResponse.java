/*
 * Wraps an HTTP response's status line, content type and cache flags in a serializable object so
 * it can be stored or passed on after the connection is gone. The constructor reads what it can
 * from the response; the body text and the cache fields stay unset until the setters fill them.
 */
package com.welrozo.android.framework.utilities.web;

import com.welrozo.android.framework.utilities.Log;

import java.io.Serializable;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

public class RestResponse implements Serializable {

	private static final long serialVersionUID = -3611837294841673649L;
	private String mContent;
	private String mContentType;
	private String mStatusMessage;
	/**
	 * Keeps -1 until a status line has been read, so -1 means no status was taken from a response.
	 */
	private int mStatusCode = -1;
	/**
	 * Keeps -1 until setCacheTime is called.
	 */
	private long mCacheTime = -1;
	private boolean isSuccessful = false;
	private boolean isFromCache = false;

	/**
	 * A null response leaves every field at its default, including isSuccessful false. Any
	 * exception is logged rather than thrown, so a failure can leave the fields partly filled.
	 */
	public RestResponse(HttpResponse response) {
		try {
			if (response != null) {
				StatusLine statusLine = response.getStatusLine();
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					Header contentType = entity.getContentType();
					// Responses without a Content-Type header leave mContentType null.
					if (contentType != null) {
						setContentType(contentType.getValue());
					}
				}
				setStatusMessage(statusLine.getReasonPhrase());
				setStatusCode(statusLine.getStatusCode());
				// Set whenever the status line was read without an exception, whatever the code; a
				// 500 still gives true, so callers must check getStatusCode for HTTP-level
				// success.
				setSuccessful(true);
			}
		} catch (Exception e) {
			Log.e("Can't get http response", e);
		}
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public String getContentType() {
		return mContentType;
	}

	public void setContentType(String contentType) {
		mContentType = contentType;
	}

	public String getStatusMessage() {
		return mStatusMessage;
	}

	public void setStatusMessage(String status_message) {
		mStatusMessage = status_message;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public void setStatusCode(int status_code) {
		mStatusCode = status_code;
	}

	public long getCacheTime() {
		return mCacheTime;
	}

	public void setCacheTime(long cache_time) {
		mCacheTime = cache_time;
	}

	public boolean isSuccessful() {
		return isSuccessful;
	}

	public void setSuccessful(boolean isSuccessful) {
		this.isSuccessful = isSuccessful;
	}

	public boolean isFromCache() {
		return isFromCache;
	}

	public void setFromCache(boolean isFromCache) {
		this.isFromCache = isFromCache;
	}
}
