/*
 * Logged-in user read from XML: session and user ids are top-level values, and an optional Server
 * child supplies the host and ports. Each getter falls back to a fixed default when that child or
 * value is absent.
 */
package com.valberia.android.model;

import com.valberia.android.utilities.ServerCall;
import com.welrozo.android.framework.utilities.XMLObject;

public class User extends XMLObject {
	
	
	/** serialVersionUID */
	private static final long serialVersionUID = -6461864301090454960L;
	
	private final XMLObject mServer;

	public User(XMLObject parsedXml) {
		super(parsedXml);
		mServer = parsedXml.get("Server");
	}
	
	
    public boolean isLoggedIn(){
    	String session_id = getSessionId();
    	String user_id = getUserId();
    	// Both ids must be non-null and non-empty.
    	return session_id != null && !session_id.equals("") && user_id != null &&!user_id.equals("");
    }
    
    public String getServerIp() {
	    // A fixed default host is used without a Server element or ServerIp value.
	    return mServer == null ? "api.videohost.example" : mServer.getValue("ServerIp", "api.videohost.example");
    }
    
    public String getHttpPort() {
	    return mServer == null ? ServerCall.DEFAULT_HTTP_PORT : mServer.getValue("HttpPort", ServerCall.DEFAULT_HTTP_PORT);
    }
    
    public String getHttpsPort() {
	    return mServer == null ? ServerCall.DEFAULT_HTTPS_PORT : mServer.getValue("HttpsPort", ServerCall.DEFAULT_HTTPS_PORT);
    }
    
    public String getMotionPort() {
	    // Unlike the other ports it has no default and can return null.
	    return mServer == null ? null : mServer.getValue("MotionPort");
    }
    public String getRtspPort() {
	    return mServer == null ? ServerCall.DEFAULT_RTSP_PORT : mServer.getValue("RtspPort", ServerCall.DEFAULT_RTSP_PORT);
    }
    
    public String getUserId() {
	    return getValue("UserId");
    }
    
    public String getSessionId() {
	    return getValue("SessionId");
    }


}
