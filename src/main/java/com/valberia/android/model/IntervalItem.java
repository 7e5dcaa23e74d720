/*
 * Wraps one recording interval whose start and end are time-of-day strings, and combines them with
 * a RecordItem's date to get epoch-millisecond timestamps, a duration and a file name.
 * getStreamUrl stores the requested seek offset, picks the MJPEG or H.264 URL builder from the
 * content-type parameter, and passes the interval start plus that offset as the date query value.
 * Parse and format failures are logged and give 0 or an empty string instead of an exception.
 */
package com.valberia.android.model;

import android.text.format.DateFormat;

import com.valberia.android.CameraManager;
import com.valberia.android.utilities.ServerCall;
import com.welrozo.android.framework.utilities.Log;
import com.welrozo.android.framework.utilities.XMLObject;

import java.text.SimpleDateFormat;

public class IntervalItem extends XMLObject {
   
	
    /** Message TAG */
    public static final String TAG      = "Interval";
    
    private static final String START ="start";
    private static final String END="end";
    private static final String CONTENT_TYPE="content-type";
    
    /**
     * The record date must be dd-MM-yyyy and the start or end kk:mm:ss (kk is hour 1-24) for the
     * joined string to parse.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat( "dd-MM-yyyy kk:mm:ss" );
    
    /**
     * Set only by getStreamUrl, so it holds the offset of the last URL built.
     */
    private int seekOffset = 0;
    
    /** serialVersionUID */
    private static final long serialVersionUID = 8486098322926374357L;

    /** Constructor */
    public IntervalItem(XMLObject obj) {
        super(obj);
    	
    }
    
    public  String getStart(){
    	return getParameter(START);
    }
    
    /**
     * Any exception, including a null record or an unparsable date, is caught and gives 0.
     */
    public long getStartTimestamp(RecordItem record){
    	long out = 0;
    	try {
			out = sdf.parse(record.getDate() + " " + getStart()).getTime();			
		} catch (Exception e) {
			Log.e("Failed to get interval start timestamp", e);
		}
    	return out;
    }
    
    public  String getEnd(){
    	return getParameter(END);
    }
    
    public long getEndTimestamp(RecordItem record){
    	long out = 0;
    	try {
			out = sdf.parse(record.getDate() + " " + getEnd()).getTime();			
		} catch (Exception e) {
			Log.e("Failed to get interval end timestamp", e);
		}
    	return out;
    }
    
    /**
     * Start 10:00:00 and end 10:05:30 give 330000 ms; both use the record's date, so an end
     * earlier than the start gives a negative value.
     */
    public long getDuration(RecordItem record){
    	return getEndTimestamp(record) - getStartTimestamp(record) ;
    }
    
    public int getSeekOffset(){
    	return seekOffset;
    }
    
    public boolean isMotionJpeg(){
    	String value = getParameter(CONTENT_TYPE);
    	// A missing content-type counts as MJPEG; only the exact, case-sensitive values "jpeg" and
    	// "unknown" also do.
    	return  value == null || value.equals("jpeg") || value.equals("unknown");
    	
    	
    }
    
    public String getMotionJpegStreamURL(CameraManager app, CameraItem camera, ServerInfo server, String date){
    	// substring(1) drops the first character of the camera's parameter string so the '&' joins
    	// it; an empty string there would throw.
    	String out = ServerCall.getServerUrl(app, false, camera.getLsuItem(), server)
    			+ "stream/jpeg/recording/"
    			+ "?date=" + date + "&"
    			+ camera.getStreamURLParameters(app).substring(1);			
    	return out;
    	
    }
    
	public String getH264StreamUrl(CameraManager app, CameraItem camera, ServerInfo server, String date) {

		String out = camera.getH264StreamURL(app, server) + "?date=" + date + "&"
				+ camera.getStreamURLParameters(app).substring(1);
		return out;

	}
    
    public String getDateParameter(RecordItem record, int offset){
    	
    	String date = "";
    	try {
    		// The offset is in milliseconds: start 10:00:00 with offset 90000 formats as 10:01:30;
    		// a failed start parse formats time 0 in local time.
    		date = DateFormat.format( "dd-MM-yyyy kk:mm:ss", getStartTimestamp(record) + offset ).toString();
    		// Only the one space between date and time is URL-encoded.
    		date = date.replaceFirst(" ", "%20");
    	} catch (Exception e) {
			Log.e("Failed to seek record", e);
		}
    	
    	return date;
    }
    
    
    public String getStreamUrl(CameraManager app, CameraItem camera, RecordItem record, ServerInfo server, int offset){
    	
    	// Stored before the URL is built so getSeekOffset reports where this playback starts.
    	seekOffset = offset;
    	
    	String url;
    	if (isMotionJpeg())  
    		url = getMotionJpegStreamURL(app, camera, server, getDateParameter(record, offset));
		else
			url = getH264StreamUrl(app, camera, server, getDateParameter(record, offset));
		
		Log.e("record url: " + url);
    	
    	return url;
    }
    
    public String getRecordFilename(RecordItem record){
    	// Colons become dashes, so start 10:00:00 and end 10:05:30 give "<date> 10-00-00 -
    	// 10-05-30.rec".
    	return record.getDate() + " " + getStart().replaceAll("[:]", "-") + " - " + getEnd().replaceAll("[:]", "-") + ".rec";
    }

    
    
    @Override
    public boolean equals(Object o) {
        boolean out = false;
        
        if (o!=null && o instanceof IntervalItem) {
        	IntervalItem in = (IntervalItem)o;
            
        	
        	// Equality uses only the start and end strings, not the content type.
        	if ( getStart().equals(in.getStart()) && getEnd().equals(in.getEnd()))
        		out = true;
        	else
        		out = false;
            
        }
        
        return out;
    }
    
}
