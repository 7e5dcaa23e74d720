package com.welrozo.android.framework.utilities.web.json;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * A request body holding a JSON object as text in the given charset.
 */
public class JSONEntity extends StringEntity {

	public JSONEntity(final JSONObject json, final String charset) throws UnsupportedEncodingException {
		super(json.toString(), charset);
		setContentType("application/json; charset=" + charset);
	}
}
