/*
 * Folder item built from XML that overrides both identifiers: getServerID reads the ServerId value
 * and getID reads the LocationId value.
 */
package com.valberia.android.model;

import android.os.Parcelable;

import com.welrozo.android.framework.utilities.XMLObject;

public class LSUItem extends FolderItem implements Parcelable {
    
    /** Message TAG */
    public static final String TAG   = "Server";

    /** XML consts */
    private static final String SERVER_ID     = "ServerId";
    public static final String LOCATION_ID = "LocationId";
    
    /** serialVersionUID */
    private static final long serialVersionUID = -4010348211127553661L;

	/** Constructor */
    public LSUItem(XMLObject obj) {        
        super(obj);
    }

   
    @Override
    public String getServerID(){
    	return getValue(SERVER_ID);
    }
    
    @Override
    public String getID(){
    	// Two items compare by ID through their LocationId, not a server id.
    	return getValue(LOCATION_ID);
    }

}
