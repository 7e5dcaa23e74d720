package com.valberia.android.model;

import com.welrozo.android.framework.utilities.XMLObject;

/**
 * Server details as a plain XML wrapper with no extra accessors.
 */
public class ServerInfo extends XMLObject {
    
	
    /** Message TAG */
    public static final String TAG = "ServerInfo";
   
	
    /** serialVersionUID */
    private static final long serialVersionUID = -3775812825171101029L;

    /** Constructor */
    public ServerInfo(XMLObject obj) {
        super(obj);
    }
    
    
}
