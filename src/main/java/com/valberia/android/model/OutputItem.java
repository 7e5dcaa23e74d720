/*
 * Output element whose id is a parameter and whose text body is "high" or "low", mapped to and
 * from a checked state.
 */
package com.valberia.android.model;

import com.welrozo.android.framework.utilities.XMLObject;

public class OutputItem extends XMLObject  {

    private static final String ID = "id";
    private static final String LOW = "low";
    private static final String HIGH = "high";
    
    /** serialVersionUID */
    private static final long serialVersionUID = -2449216471946082562L;
            

	/** Constructor */
    public OutputItem(XMLObject obj) {        
        super(obj);
        
    }
    
    public String getID(){
    	return getParameter(ID);
    }
    public boolean isChecked(){
    	
    	// Lowercasing makes "HIGH" count as checked; any other text is unchecked.
    	return get().toLowerCase().equals(HIGH);
 
    }
    
    public String getValue(boolean isChecked){
    	return isChecked ? HIGH : LOW;
    }

}
