/*
 * Server response parsed from XML: a required integer code parameter, an optional Error child
 * holding the message and an optional Ok child marking success. It is Parcelable, and
 * writeToParcel must write the same fields in the same order the Parcel constructor reads them:
 * parent data, error string, code, then the OK flag as an int.
 */
package com.valberia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.welrozo.android.framework.utilities.XMLObject;

public class ResponseObject extends XMLObject implements Parcelable {
    
	// Parcelable creator
    public static final Parcelable.Creator<ResponseObject> CREATOR = new Parcelable.Creator<ResponseObject>() {

        @Override
        public ResponseObject createFromParcel(Parcel in) {
            return new ResponseObject(in);
        }

        @Override
        public ResponseObject[] newArray(int size) {
            return new ResponseObject[size];
        }
    };

	private static final String TAG_ERROR = "Error";
	private static final String TAG_OK = "Ok";
	private static final String PARAM_CODE = "code";
    /** serialVersionUID */
    private static final long   serialVersionUID = -8157841153454110138L;
    private String       mError;
    private final int code;
    private boolean isOK = false;

    public ResponseObject(Parcel in) {
        super(in);
        mError = in.readString();
        code = in.readInt();
        isOK = in.readInt()==1;
    }

    public ResponseObject(XMLObject parsedXML) {
	    super(parsedXML);
	    // Throws NumberFormatException when the code parameter is missing or not a number.
	    code = Integer.parseInt(parsedXML.getParameter(PARAM_CODE));
	    XMLObject error = parsedXML.get(TAG_ERROR);
	    // Only the Error child's text is kept; its absence leaves mError null.
	    if (error != null) mError = error.get();
	    XMLObject ok = parsedXML.get(TAG_OK);
	    if (ok != null) {
		    isOK = true;
	    }
    }
    
    
    public int getCode() {
    	return code;
    }
	/**
     * @return the Error
     */
    public String getError() {
        return mError;
    }
    
    /**
     * Independent of isOK, so a response can report both or neither.
     */
    public boolean isError() {
        return mError != null;
    }

	public boolean isOK() {
		return isOK;
	}

	public XMLObject getXmlObject() {
	    return this;
    }

	@Override
    public int describeContents() {
	    return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mError);
        dest.writeInt(code);
        // Booleans travel as 1 or 0; the Parcel constructor treats only 1 as true.
        dest.writeInt(isOK ? 1 : 0);
    }

}
