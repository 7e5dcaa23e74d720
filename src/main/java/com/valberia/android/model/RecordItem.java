/*
 * Recording element exposing its date parameter, the day that IntervalItem joins with its times.
 */
package com.valberia.android.model;

import com.welrozo.android.framework.utilities.XMLObject;

import java.util.ArrayList;

public class RecordItem extends XMLObject {
   
	
    /** Message TAG */
    public static final String TAG = "Record";
    
    public static final String DATE = "date";
    
    /** serialVersionUID */
    private static final long serialVersionUID = -4255369687408359797L;

    /** Constructor */
    public RecordItem(XMLObject obj) {
        super(obj);
    	
    }
    
    public String getDate(){
    	return getParameter(DATE);
    }
    
    public static ArrayList<RecordItem> parse(ArrayList<XMLObject> items){
    	
    	ArrayList<RecordItem> output = new ArrayList<RecordItem>();
    	// Keeps the input order; an empty list gives an empty list.
    	for (XMLObject item: items)
    		output.add(new RecordItem(item));
    	return output;
    	
    }
    
}
