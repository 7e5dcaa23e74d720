/*
 * Shows a month calendar for one camera, with only the days that have recordings enabled, plus
 * date and time pickers and a search button that look for recorded intervals near a chosen moment.
 * onResume asks the server for the days with recordings and stores them in recordings. The
 * calendar is a three-page pager that is always reset to its middle page, and the middle page is
 * redrawn from mOldTimestamp whenever the user swipes or taps previous or next. Tapping an enabled
 * day opens CalendarIntervalsFragment for that day's record. search asks for the picked date's
 * recordings and opens the same fragment with only the intervals within half an hour of the picked
 * time, or shows a not-found dialog. mDialogsCal holds the picked date and time, and the pickers,
 * the button labels and search all share it.
 */
package com.valberia.android;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.valberia.android.model.CameraItem;
import com.valberia.android.model.IntervalItem;
import com.valberia.android.model.LSUItem;
import com.valberia.android.model.RecordItem;
import com.valberia.android.model.ResponseObject;
import com.valberia.android.utilities.ServerCall;
import com.welrozo.android.framework.ui.SimpleDialog;
import com.welrozo.android.framework.utilities.Log;
import com.welrozo.android.framework.utilities.XMLObject;
import com.welrozo.android.framework.utilities.web.RestResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class CalendarFragment extends WrapperFragment implements OnClickListener {

    /**
     * Ids that showDialog switches on to choose the date or the time picker.
     */
    private static final int DIALOG_DATE = 0;
    private static final int DIALOG_TIME = 1;
    private static final String RECORDINGS = "Recordings";
    /**
     * 1000 * 60 * 30 = 1,800,000 ms, or 30 minutes. search widens each interval by this much on
     * both sides.
     */
    private static final int SEARCH_OFFSET = 1000 * 60 * 30;

    private ViewPager mCalendarPager;
    private FragmentActivity mContext;
    /**
     * Kept so that setDate, setTime and the server callbacks can find the buttons after
     * onCreateView has returned.
     */
    private View root;
    /**
     * Pager pages in order: index 0 is the previous month, 1 the shown month and 2 the next month.
     * After instantiation only index 1 is redrawn.
     */
    private View[] calendarViews;
    /**
     * Days with recordings from getDaysWithRecordings. While it is null, setRecord returns at once
     * and every day button stays disabled.
     */
    private ArrayList<RecordItem> recordings;
    private ArrayList<RecordItem> recordingsSearch;

    /**
     * Any instant inside the month shown on the middle page. It starts at the current time and
     * moves one month for each page change.
     */
    private long mOldTimestamp = new GregorianCalendar().getTimeInMillis();
    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    /**
     * Starts at the creation time. The pickers overwrite only date, hour and minute, so its
     * seconds and milliseconds stay from creation and are part of the timestamp that search
     * compares.
     */
    private GregorianCalendar mDialogsCal = new GregorianCalendar();
    private CameraItem camera;
    /**
     * This fragment's own, from its arguments. It only acts as a flag for whether the camera's LSU
     * item is passed to server calls.
     */
    private LSUItem lsuItem = null;
    
    /**
     * Passed on to CalendarIntervalsFragment: true when opening search results, false when opening
     * a tapped day.
     */
    private Boolean isSearching;

    /**
     * The LSU item travels in the fragment's own arguments, so each instance keeps its own.
     */
    public static CalendarFragment newInstance(CameraItem camera, LSUItem lsuItem) {
        CalendarFragment instance = new CalendarFragment();
        instance.setArguments(getArguments(camera));
        if (lsuItem != null) {
            // The "Lsu" key is added only for a non-null item, so onCreate reads null when none
            // was given.
            instance.getArguments().putParcelable("Lsu", lsuItem);
        }
        return instance;
    }

    /**
     * Static overload of the fragment's no-argument getArguments. newInstance uses this one to
     * build the bundle and the instance one to add the LSU item.
     */
    public static Bundle getArguments(CameraItem camera) {
        Bundle args = new Bundle();
        args.putParcelable("Camera", camera);
        return args;
    }

    public void timeSet() {
        showDialog(DIALOG_TIME);
    }

    /**
     * Each picker opens on mDialogsCal's current fields. Its callback writes the chosen fields
     * back into mDialogsCal and refreshes the matching button label.
     */
    private void showDialog(int id) {
        switch (id) {
            case DIALOG_DATE:
                new DatePickerDialog(mContext, new OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        mDialogsCal.set(Calendar.YEAR, year);
                        // monthOfYear is zero-based, as Calendar.MONTH is, so it is stored without
                        // adjustment.
                        mDialogsCal.set(Calendar.MONTH, monthOfYear);
                        mDialogsCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        setDate(mDialogsCal);
                    }
                }, mDialogsCal.get(Calendar.YEAR), mDialogsCal.get(Calendar.MONTH), mDialogsCal.get(Calendar.DAY_OF_MONTH)).show();
                break;
            case DIALOG_TIME:
                new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        mDialogsCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        mDialogsCal.set(Calendar.MINUTE, minute);
                        setTime(mDialogsCal);
                    }
                }, mDialogsCal.get(Calendar.HOUR_OF_DAY), mDialogsCal.get(Calendar.MINUTE), true).show();
                break;
            default:
                break;
        }
    }

    public void dateSet() {
        showDialog(DIALOG_DATE);
    }

    private void setDate(GregorianCalendar cal) {
        Button date = (Button) root.findViewById(R.id.date);
        date.setText(android.text.format.DateFormat.format("dd-MM-yyyy", cal));
    }

    private void setTime(GregorianCalendar cal) {
        Button time = (Button) root.findViewById(R.id.time);
        time.setText(android.text.format.DateFormat.format("kk : mm", cal));
    }

    /**
     * Sends the session keys, the camera id and the picked date to getRecordings. Each interval of
     * the first returned record is kept only if start - 30 min <= picked time <= end + 30 min. For
     * example, an interval from 10:00:00 to 10:20:00 matches a pick of 10:45, because 10:45 is no
     * later than 10:50, but it does not match a pick of 10:51.
     */
    public void search() {
    	final HashMap<String, String> keyValues = new HashMap<String, String>(getApp().getUserSessionKeys());
        keyValues.put("camera_id", camera.getID());
        keyValues.put("date", android.text.format.DateFormat.format("dd-MM-yyyy", this.mDialogsCal).toString());
        LSUItem lsu = null;
        // The camera's LSU item is sent only while this fragment's field is set, and even then
        // the camera's own copy is the one used.
        if (lsuItem != null) {
        	lsu = camera.getLsuItem();
        }
        new ServerCall(mContext, "api/motrec/", "getRecordings", keyValues, getString(R.string.pd_loading_records), lsu).setOnCompleteListener(new ServerCall.OnCompleteListener() {

            @Override
            public void onComplete(RestResponse response, ResponseObject parsedResponse) {
                try {
                	// A null result skips straight to the not-found dialog.
                	recordingsSearch = RecordItem.parse(parsedResponse.getXmlObject().get(RECORDINGS));
                	if(recordingsSearch != null){
                		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy kk:mm:ss", Locale.US);
                		try {
                			// Only the first record is examined. An empty list throws here, the
                			// error is logged below, and the not-found dialog follows.
                			RecordItem rec = recordingsSearch.get(0);
                            String date = rec.getDate();
                            // The record's date text must match the picked date in the same
                            // dd-MM-yyyy form. Otherwise nothing is collected.
                            if(date.equals(android.text.format.DateFormat.format("dd-MM-yyyy", mDialogsCal))){
                            	XMLObject foundItem = null;
                            	for (XMLObject recItem : rec) {
                            		final IntervalItem interval = new IntervalItem(recItem);
                            		// Each start and end time is joined to the record's date and
                            		// parsed as a full date-time. If any interval fails to parse,
                            		// the whole scan stops in the catch below.
                            		String dateTimeStart = date + " " + interval.getStart();
                            		String dateTimeEnd = date + " " + interval.getEnd();
                            		
                            		GregorianCalendar calStart = new GregorianCalendar();
                                    calStart.setTime(df.parse(dateTimeStart));
                                    GregorianCalendar calEnd = new GregorianCalendar();
                                    calEnd.setTime(df.parse(dateTimeEnd));
                                    
                                    long startTimestamp = calStart.getTimeInMillis(); 
                                    long endTimestamp = calEnd.getTimeInMillis();
                                    long curTimestamp = mDialogsCal.getTimeInMillis();
                                    
                                    if (curTimestamp >= (startTimestamp - SEARCH_OFFSET) && curTimestamp <= (endTimestamp + SEARCH_OFFSET)) {
                                    	// Created on the first match, with the record's tag and
                                    	// params, so the result has the shape of a record but
                                    	// holds only the matching intervals.
                                    	if (foundItem == null) {
                                    		foundItem = new XMLObject(rec.getTag());
                                    		foundItem.getParams().putAll(rec.getParams());
                                    	}
                                    	foundItem.add(interval);
                                    }
                            	}
                            	if(foundItem != null){
                            		isSearching = true;
                    	        	startFragment(CalendarIntervalsFragment.newInstance(isSearching, camera, new RecordItem(foundItem)), !isTabletDevice() ? R.id.realtabcontent : R.id.camerasWrapper);
                            		// Returning here skips the not-found dialog.
                            		return;
                            	}
                            }
                        } catch (Exception e) {
                            Log.e("Failed to set record", e);
                        }
                	}
                	// Reached when there is no record, the date differs, no interval is in range,
                	// or an inner step threw.
                	SimpleDialog dialog = new SimpleDialog(getString(R.string.search),
                        getString(R.string.no_intervals_was_found));
                	dialog.show(mContext);
                } catch (Exception e) {
                    // Catches failures outside the inner try, for example a missing response or a
                    // missing Recordings element.
                    Log.e("Failed to update server data");
                }
            }
        }).execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // The parcelable is read as an XMLObject and then wrapped as a CameraItem, and this
        // fragment's LSU item is attached to it.
        camera = new CameraItem(getArguments().<XMLObject> getParcelable("Camera"));
        lsuItem = getArguments().<LSUItem> getParcelable("Lsu");
        camera.setLsuItem(lsuItem);
        // Starts in day mode; only a successful search switches this to true.
        isSearching = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.calendar, container, false);
        // Three page views are inflated without a parent. CalendarAdapter adds and removes them
        // from the pager.
        calendarViews = new View[] { inflater.inflate(R.layout.calendar_view, null), inflater.inflate(R.layout.calendar_view, null),
                inflater.inflate(R.layout.calendar_view, null), };
        mCalendarPager = (ViewPager) root.findViewById(R.id.calendarPager);
        mCalendarPager.setAdapter(new CalendarAdapter());
        // Starting on the middle page leaves one page on each side, so the user can swipe both
        // ways.
        mCalendarPager.setCurrentItem(1);
        mCalendarPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int page) {
                // Selecting page 0 or 2 shifts the month by page - 1 and redraws the middle view.
                // The guard stops the later selection of page 1, which the reset below causes,
                // from shifting again.
                if (page != 1) {
                    updateCurrentCalendar(page);
                }
                // Moving back to page 1 without animation means the user always ends up looking at
                // calendarViews[1].
                mCalendarPager.setCurrentItem(1, false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Both labels show the picker calendar's initial values before any dialog has been used.
        setDate(mDialogsCal);
        setTime(mDialogsCal);
        root.findViewById(R.id.searchBtn).setOnClickListener(this);
        root.findViewById(R.id.date).setOnClickListener(this);
        root.findViewById(R.id.time).setOnClickListener(this);
        return root;
    }

    /**
     * page - 1 gives -1, 0 or +1 months. getRecordings passes 1 to redraw the same month once the
     * days with recordings are known.
     */
    private void updateCurrentCalendar(int page) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(mOldTimestamp);
        cal.add(Calendar.MONTH, page - 1);
        mOldTimestamp = cal.getTimeInMillis();
        // fillCalendarView moves the calendar it is given, so a fresh one is built from
        // mOldTimestamp on every call.
        fillCalendarView(calendarViews[1], cal);
    }

    /**
     * The header takes the month name from R.array.month, using the zero-based month as the index.
     * Previous and next move the pager, which then runs onPageSelected.
     */
    private void fillCalendarView(View calendarView, GregorianCalendar calendar) {
        ((TextView) calendarView.findViewById(R.id.calMonth)).setText(getResources().getStringArray(R.array.month)[calendar.get(Calendar.MONTH)] + ", "
                + calendar.get(Calendar.YEAR));
        calendarView.findViewById(R.id.previous).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCalendarPager.setCurrentItem(0);
            }
        });
        calendarView.findViewById(R.id.next).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCalendarPager.setCurrentItem(2);
            }
        });
        // The day is reset to 1, and the same calendar passes through all six rows, each row
        // moving it forward past the days it fills.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        int month = calendar.get(Calendar.MONTH);
        fillCalendarRow((TableRow) calendarView.findViewById(R.id.firstWeek), calendar, month);
        fillCalendarRow((TableRow) calendarView.findViewById(R.id.secondWeek), calendar, month);
        fillCalendarRow((TableRow) calendarView.findViewById(R.id.thirdWeek), calendar, month);
        fillCalendarRow((TableRow) calendarView.findViewById(R.id.fourthWeek), calendar, month);
        fillCalendarRow((TableRow) calendarView.findViewById(R.id.fifthWeek), calendar, month);
        fillCalendarRow((TableRow) calendarView.findViewById(R.id.sixthWeek), calendar, month);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from another fragment fetches the days again.
        getRecordings();
    }

    private void getRecordings() {
        HashMap<String, String> keyValues = new HashMap<String, String>(getApp().getUserSessionKeys());
        keyValues.put("camera_id", camera.getID());
        LSUItem lsu = null;
        // Same rule as in search: the camera's LSU item is sent only when this fragment was given
        // one.
        if (lsuItem != null) {
        	lsu = camera.getLsuItem();
        }
        new ServerCall(mContext, "api/motrec/", "getDaysWithRecordings", keyValues, getString(R.string.pd_loading_records), lsu)
                .setOnCompleteListener(new ServerCall.OnCompleteListener() {

                    @Override
                    public void onComplete(RestResponse response, ResponseObject parsedResponse) {
                        try {
                            recordings = RecordItem.parse(parsedResponse.getXmlObject().get(RECORDINGS));
                            // With no recording days, search, date and time are disabled, because
                            // none of them can find anything.
                            if (recordings.size() == 0) {
                                root.findViewById(R.id.searchBtn).setEnabled(false);
                                root.findViewById(R.id.date).setEnabled(false);
                                root.findViewById(R.id.time).setEnabled(false);
                            }
                            // Redraws the current month so the days with recordings become
                            // enabled. If recordings is null, the size check throws first and the
                            // calendar is not redrawn.
                            updateCurrentCalendar(1);
                        } catch (Exception e) {
                            Log.e("Failed to update server data");
                        }
                    }
                }).execute();
    }

    /**
     * Cell i is filled from i = DAY_OF_WEEK - 1, with Sunday as 1. A month that starts on a
     * Wednesday (4) leaves cells 0 to 2 invisible. The rows after it start with Sunday and so fill
     * from cell 0.
     */
    private void fillCalendarRow(TableRow row, GregorianCalendar calendar, int currentMonth) {
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int max = row.getChildCount();
        for (int i = 0; i < max; i++) {
            Button b = (Button) row.getChildAt(i);
            // getMaximum is 31 for every month. A shorter month therefore ends through the month
            // check: for example, setting day 31 in a 30-day month rolls the lenient calendar into
            // the next month.
            if ((i >= (dayOfWeek - 1)) && (dayOfMonth <= calendar.getMaximum(Calendar.DAY_OF_MONTH))
                    && (currentMonth == calendar.get(Calendar.MONTH))) {
                b.setVisibility(View.VISIBLE);
                b.setText(dayOfMonth + "");
                // Every day starts disabled; setRecord enables only the days that have a
                // recording.
                b.setEnabled(false);
                setRecord(b, calendar, dayOfMonth);
                calendar.set(Calendar.DAY_OF_MONTH, ++dayOfMonth);
            } else {
                b.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Scans recordings in order and compares year, month and day, parsing each record date with
     * sdf. The first match enables the button and makes it open that day's intervals. A record
     * whose date cannot be parsed is logged and skipped.
     */
    private void setRecord(View view, GregorianCalendar calendar, int day) {
        if ((view == null) || (recordings == null)) {
            return;
        }
        for (final RecordItem rec : recordings) {
            try {
                GregorianCalendar curCal = new GregorianCalendar();
                curCal.setTime(sdf.parse(rec.getDate()));
                boolean found = (calendar.get(Calendar.YEAR) == curCal.get(Calendar.YEAR)) && (calendar.get(Calendar.MONTH) == curCal.get(Calendar.MONTH))
                        && (day == curCal.get(Calendar.DAY_OF_MONTH));
                if (found) {
                    view.setEnabled(true);
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        	isSearching = false;
                        	startFragment(CalendarIntervalsFragment.newInstance(isSearching, camera, new RecordItem(rec)), !isTabletDevice() ? R.id.realtabcontent : R.id.camerasWrapper);
                        }
                    });
                    return;
                }
            } catch (Exception e) {
                Log.e("Failed to set record", e);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the three buttons registered in onCreateView.
        switch (v.getId()) {
            case R.id.date:
                dateSet();
                break;
            case R.id.time:
                timeSet();
                break;
            case R.id.searchBtn:
                search();
                break;
            default:
                break;
        }
    }

    /**
     * Always three pages, backed by calendarViews. Each page is drawn position - 1 months from
     * mOldTimestamp.
     */
    private class CalendarAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            View v = calendarViews[position];
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTimeInMillis(mOldTimestamp);
            cal.add(Calendar.MONTH, position - 1);
            if (position == 1) {
                mOldTimestamp = cal.getTimeInMillis();
            }
            fillCalendarView(v, cal);
            ((ViewPager) container).addView(v, 0);
            return v;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View) object;
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the pager saves no state of its own; mOldTimestamp decides the
            // month shown.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

    }
}
