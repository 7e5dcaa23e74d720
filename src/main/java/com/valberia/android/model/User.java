package com.valberia.android.model;

import com.welrozo.android.framework.utilities.XMLObject;

/**
 * Logged-in user data; connection values come from the nested Server element.
 */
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
    	// Both session id and user id must be non-null and non-empty.
    	return session_id != null && !session_id.equals("") && user_id != null &&!user_id.equals("");
    }
    
    public String getServerIp() {
	    // With no Server element, or no matching value, the ports fall back to 80, 443 and 6554;
	    // the motion port has no default and may be null.
	    return mServer == null ? "api.videohost.example" : mServer.getValue("ServerIp", "api.videohost.example");
    }
    
    public String getHttpPort() {
	    return mServer == null ? "80" : mServer.getValue("HttpPort", "80");
    }
    
    public String getHttpsPort() {
	    return mServer == null ? "443" : mServer.getValue("HttpsPort", "443");
    }
    
    public String getMotionPort() {
	    return mServer == null ? null : mServer.getValue("MotionPort");
    }
    public String getRtspPort() {
	    return mServer == null ? "6554" : mServer.getValue("RtspPort", "6554");
    }
    
    public String getUserId() {
	    return getValue("UserId");
    }
    
    public String getSessionId() {
	    return getValue("SessionId");
    }


}
