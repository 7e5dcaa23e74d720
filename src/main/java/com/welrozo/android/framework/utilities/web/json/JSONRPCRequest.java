/*
 * Builds a JSON-RPC call as a POST request whose body holds the call id, method name and parameter
 * list. The constructors build the JSON body once through init. prepareRequest later wraps that
 * body in an entity with the chosen charset.
 */
package com.welrozo.android.framework.utilities.web.json;

import com.welrozo.android.framework.utilities.Log;
import com.welrozo.android.framework.utilities.web.RestRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONRPCRequest extends RestRequest {

	private static final String KEY_METHOD = "method";
	private static final String KEY_PARAMS = "params";
	private static final String KEY_ID = "id";
	private String mCharset = "UTF-8";
	// request's itself
	private String mRPCMethod;
	private JSONArray mParameters;
	private JSONObject mEntityContent;
	/**
	 * Id sent in the call when the constructor without an id is used.
	 */
	private int id = 1;

	public JSONRPCRequest(String url, int id, String method, Object... params) {
		super(url);
		this.id = id;
		init(method, params);
	}

	public JSONRPCRequest(String url, String method, Object... params) {
		super(url);
		init(method, params);
	}


	/**
	 * The body is built here only, so calling setRPCMethod after construction doesn't change what
	 * is sent.
	 */
	private void init(String method, Object... params) {
		mRPCMethod = method;
		mParameters = prepareParameteres(params);
		mEntityContent = prepareRequestContent();
	}

	/**
	 * Nested Object[] values become nested JSON arrays. For example, ("a", new Object[]{1, 2})
	 * gives ["a",[1,2]]; any other value is put as is.
	 */
	private JSONArray prepareParameteres(Object[] params) {
		JSONArray jsonParams = new JSONArray();
		int max = params.length;
		for (int i = 0; i < max; i++) {
			Object obj = params[i];
			if (obj instanceof Object[]) {
				jsonParams.put(prepareParameteres((Object[]) obj));
			} else {
				jsonParams.put(obj);
			}
		}
		return jsonParams;
	}

	/**
	 * For id 1, method "sum" and params (1, 2) this gives {"id":1,"method":"sum","params":[1,2]}.
	 * Errors are logged and whatever was already put is returned.
	 */
	private JSONObject prepareRequestContent() {
		JSONObject jsonRequest = new JSONObject();
		try {
			jsonRequest.put(KEY_ID, id);
			jsonRequest.put(KEY_METHOD, mRPCMethod);
			jsonRequest.put(KEY_PARAMS, mParameters);
		} catch (Exception e) {
			Log.e("Failed to prepare JSON RPC request", e);
		}
		return jsonRequest;
	}

	public String getRPCMethod() {
		return mRPCMethod;
	}

	public void setRPCMethod(String mMethod) {
		this.mRPCMethod = mMethod;
	}

	public String getCharset() {
		return mCharset;
	}

	/**
	 * Must be set before prepareRequest runs, because the entity reads mCharset there.
	 */
	public void setCharset(String mCharset) {
		this.mCharset = mCharset;
	}

	@Override
	protected void prepareRequest() {
		// The parent's setup runs first, then the method is forced to POST and the JSON body is
		// attached.
		super.prepareRequest();
		try {
			setMethod("POST");
			setEntity(new JSONEntity(mEntityContent, mCharset));
		} catch (Exception e) {
			Log.e("Failed to set JSON RPC request entity", e);
		}
	}
}
