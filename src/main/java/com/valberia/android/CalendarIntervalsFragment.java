/*
 * Lists the recorded intervals of one day for a camera and opens playback for a tapped interval.
 * In search mode the record from the arguments already holds the filtered intervals and is listed
 * directly. Otherwise onResume asks the server for that date's recordings and lists the first
 * returned record. Tapping an interval that has an end time opens RecordFragment, first fetching
 * ServerInfo if the interval names a server and the camera has no LSU item. An interval without an
 * end time shows a dialog instead. List positions match the children of record, because mListItems
 * is built by iterating record in order.
 */
package com.valberia.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valberia.android.model.CameraItem;
import com.valberia.android.model.IntervalItem;
import com.valberia.android.model.RecordItem;
import com.valberia.android.model.ResponseObject;
import com.valberia.android.model.ServerInfo;
import com.valberia.android.utilities.ServerCall;
import com.welrozo.android.framework.ui.SimpleDialog;
import com.welrozo.android.framework.utilities.Log;
import com.welrozo.android.framework.utilities.XMLObject;
import com.welrozo.android.framework.utilities.web.RestResponse;

import java.util.ArrayList;
import java.util.HashMap;

public class CalendarIntervalsFragment extends WrapperFragment {

    private static final String RECORDINGS = "Recordings";

    private FragmentActivity mContext;
    private ListView mList;
    /**
     * One display string for each interval of record, in the same order.
     */
    private ArrayList<String> mListItems = new ArrayList<String>();
    private CameraItem camera;
    /**
     * Comes from the arguments. In day mode it is replaced by the first record the server returns.
     */
    private RecordItem record;
    /**
     * Read from the fragment's arguments, so each instance keeps its own mode.
     */
    private Boolean isSearching;
    private ArrayList<RecordItem> recordings;
    /**
     * The inflater from onCreateView, kept for inflating list rows.
     */
    private LayoutInflater layoutInflate;

    public static CalendarIntervalsFragment newInstance(boolean isSearch, CameraItem camera, RecordItem record) {
        CalendarIntervalsFragment instance = new CalendarIntervalsFragment();
        instance.setArguments(getArguments(isSearch, camera, record));
        return instance;
    }

    /**
     * The Boolean is unboxed by putBoolean, so a null value would throw.
     */
    public static Bundle getArguments(Boolean isSearching, CameraItem camera, RecordItem record) {
        Bundle args = new Bundle();
        args.putParcelable("Camera", camera);
        args.putParcelable("Record", record);
        args.putBoolean("isSearching", isSearching);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        camera = getArguments().<CameraItem> getParcelable("Camera");
        record = getArguments().<RecordItem> getParcelable("Record");
        isSearching = getArguments().getBoolean("isSearching");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.calendar_intervals, container, false);
        layoutInflate = inflater;
        mList = (ListView) root.findViewById(R.id.listView);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(isSearching){
        	// Cleared before filling, so resuming again does not duplicate rows.
        	mListItems.clear();
        	String date = record.getDate();
            for (XMLObject recItem : record) {
                IntervalItem interval = new IntervalItem(recItem);
                mListItems.add(getString(R.string.interval_pattern, date, interval.getStart(), interval.getEnd()));
            }
            updateCurrentListCalendar();
        }
        else{
        	getRecordings();
        }
    }

    private void getRecordings() {
        HashMap<String, String> keyValues = new HashMap<String, String>(getApp().getUserSessionKeys());
        keyValues.put("camera_id", camera.getID());
        // Uses the record's own date text. The camera's LSU item is passed here whether or not it
        // is null.
        keyValues.put("date", record.getDate());
        new ServerCall(mContext, "api/motrec/", "getRecordings", keyValues, getString(R.string.pd_loading_records), camera.getLsuItem()).setOnCompleteListener(new ServerCall.OnCompleteListener() {

            @Override
            public void onComplete(RestResponse response, ResponseObject parsedResponse) {
                try {
                    recordings = RecordItem.parse(parsedResponse.getXmlObject().get(RECORDINGS));
                    // Only the first record is listed. An empty result throws here, is logged, and
                    // leaves the list as it was.
                    record = recordings.get(0);
                    mListItems.clear();
                    for (XMLObject recItem : record) {
                        IntervalItem interval = new IntervalItem(recItem);
                        mListItems.add(getString(R.string.interval_pattern, record.getDate(), interval.getStart(), interval.getEnd()));
                    }
                    updateCurrentListCalendar();
                } catch (Exception e) {
                    Log.e("Failed to update server data");
                }
            }
        }).execute();
    }


    private void updateCurrentListCalendar() {
        // A resource id of 0 works here because getView inflates list_item_interval itself and
        // reuses any recycled row.
        mList.setAdapter(new ArrayAdapter<String>(mContext, 0, mListItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String item = getItem(position);
                if (convertView == null) {
                    convertView = layoutInflate.inflate(R.layout.list_item_interval, null);
                }
                if (item != null) {
                    TextView tv = (TextView) convertView.findViewById(R.id.label);
                    tv.setText(item);
                }
                return convertView;
            }
        });
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position is used as the index into record's children.
                final IntervalItem interval = new IntervalItem(record.get(position));
                if (interval.getEnd().length() != 0) {
                    final String server = interval.getParameter("server");
                    // The server is looked up only when the interval has a server parameter and
                    // the camera has no LSU item. Otherwise RecordFragment gets a null server.
                    if (server != null && camera.getLsuItem() == null) {
                        final HashMap<String, String> keyValues = new HashMap<String, String>(getApp().getUserSessionKeys());
                        keyValues.put("server_id", server);
                        new ServerCall(mContext, "api/account/", "getServerInfo", keyValues, getString(R.string.pd_loading), camera.getLsuItem()).setOnCompleteListener(new ServerCall.OnCompleteListener() {

                            @Override
                            public void onComplete(RestResponse response, ResponseObject parsedResponse) { 
                                // If ServerInfo cannot be read, server stays null and
                                // RecordFragment is still started.
                                ServerInfo server = null;
                                try {
                                    server = new ServerInfo(parsedResponse.get("ServerInfo"));
                                } catch (Exception e) {
                                }
                                startFragment(RecordFragment.newInstance(camera, record, interval, server), !isTabletDevice() ? R.id.realtabcontent : R.id.camerasWrapper);
                            }
                        }).execute();
                    } else {
                        startFragment(RecordFragment.newInstance(camera, record, interval, null), !isTabletDevice() ? R.id.realtabcontent : R.id.camerasWrapper);
                    }
                } else {
                    SimpleDialog dialog = new SimpleDialog(getString(R.string.recordings), getString(R.string.stream_not_available));
                    dialog.show(mContext);
                }
            }
        });

    }
}
