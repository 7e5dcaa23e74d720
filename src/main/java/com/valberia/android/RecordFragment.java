/*
 * Plays one interval of a camera recording as a video stream or as motion JPEG. The screen has a
 * seek bar, a date label, previous/next interval navigation, save and export actions and
 * orientation-dependent fullscreen. onCreate reads the camera, record, interval and server from
 * the fragment arguments and builds the stream URL; onCreateView builds the CameraView and wires
 * the controls. CameraView reports playback position through onUpdate, which moves the seek bar.
 * Seek gestures, interval navigation and fallback errors all restart playback through resetCamera,
 * and these callbacks share and change the interval, fallback and slidingBar fields.
 */
package com.valberia.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valberia.android.model.CameraItem;
import com.valberia.android.model.IntervalItem;
import com.valberia.android.model.RecordItem;
import com.valberia.android.model.ServerInfo;
import com.valberia.android.ui.CameraView;
import com.welrozo.android.framework.utilities.XMLObject;

public class RecordFragment extends WrapperFragment implements View.OnClickListener {
	// UI
	// variables
	private boolean fallback = false;
	private View mLogoBar;
	private SeekBar mSeekBar;
	private CameraView mCamera;
	private TextView mRecordDateTime;

	// background
	private String mUrl;
	private CameraItem camera;
	private RecordItem record;
	private ServerInfo server;
	private IntervalItem interval;
	/**
	 * True while the user drags the seek bar, so position updates for video do not move it under
	 * the finger.
	 */
	private boolean slidingBar=false;
	private View root;

	// / callback for handling update info
	private CameraView.OnUpdateListener onUpdate = new CameraView.OnUpdateListener() {

		@Override
		public void onInfoUpdated(int fps, int bandwidth, long time_offset) {

			// For video, time_offset counts from the stream start: playback stops once it reaches
			// the bar's maximum, and the interval's seek offset is added before it is shown.
			if (!mCamera.getMotionJpeg()) {
				if (mSeekBar.getMax() <= time_offset)
					mCamera.stopPlayback();
				if (!slidingBar)
				{
				time_offset += interval.getSeekOffset();
				mSeekBar.setProgress((int) time_offset);
				}
				Log.d("time_offset: ", String.valueOf(time_offset));
			} else {
				Log.d("interval.getSeekOffset(): ", String.valueOf(interval.getSeekOffset()));
				if (!CameraView.isOldFormatTimeStamp) {
					// New-format motion JPEG reports absolute timestamps, so progress is the
					// distance from the interval start: with a start of 1000 and time_offset 1250
					// the bar shows 250. A zero offset shows the start date in the label instead.
					if (interval.getEndTimestamp(record) <= time_offset)
						mCamera.stopPlayback();
					if (time_offset == 0) {
						mRecordDateTime.setText(camera.getName() + " "
								+ DateFormat.format("dd-MM-yyyy kk:mm:ss", interval.getStartTimestamp(record)));
						mSeekBar.setProgress((int) time_offset);  
					} else {
								mSeekBar.setProgress((int) (
										time_offset - interval.getStartTimestamp(record)
								));
					}

				} else// old format
				{
					time_offset += interval.getSeekOffset();
					mSeekBar.setProgress((int) time_offset);
				}
				root.findViewById(R.id.save).setEnabled(mCamera.isAvailable());
			}
			// The save button stays disabled from onCreateView until CameraView reports itself
			// available.
			root.findViewById(R.id.save).setEnabled(mCamera.isAvailable());
		}

		@Override
		public void onError(boolean fallback) {
			// Switches the same CameraView to motion JPEG at the interval's seek offset; an error
			// without fallback changes nothing.
			if (fallback) {
				RecordFragment.this.fallback=true;
				mCamera.setUrl(interval.getMotionJpegStreamURL(getApp(), camera, server,interval.getDateParameter(record, interval.getSeekOffset())));
				mCamera.setMotionJpeg(true);
			}
		}
	};

	public static RecordFragment newInstance(CameraItem item, RecordItem record, IntervalItem interval, ServerInfo server) {
		RecordFragment fragment = new RecordFragment();
		fragment.setArguments(getArguments(item, record, interval, server));
		return fragment;
	}

	/**
	 * These keys must match the ones read in onCreate.
	 */
	public static Bundle getArguments(CameraItem item, RecordItem record, IntervalItem interval, ServerInfo server) {
		Bundle b = new Bundle();
		b.putParcelable("Camera", item);
		b.putParcelable("Record", record);
		b.putParcelable("Interval", interval);
		b.putParcelable("ServerInfo", server);

		return b;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// extract camera, record item from bundle
		interval = (IntervalItem) getArguments().getParcelable("Interval");
		camera = (CameraItem) getArguments().getParcelable("Camera");
		record = (RecordItem) getArguments().getParcelable("Record");
		server = (ServerInfo) getArguments().getParcelable("ServerInfo");
		// initialize stream url
		mUrl =  interval.getStreamUrl(getApp(), camera, record, server,0);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.record, container, false);
		mLogoBar = root.findViewById(R.id.logobar);
		mSeekBar = (SeekBar) root.findViewById(R.id.seekBar);

		mRecordDateTime = (TextView) root.findViewById(R.id.recordInfo);

		// Bar progress uses the units of interval.getDuration; the update listener and the seek
		// handlers read it in the same units.
		mSeekBar.setMax((int) interval.getDuration(record));
		// initialize camera
		FrameLayout wrapper = (FrameLayout) root.findViewById(R.id.cameraWrapper);
		// Both the constructor flag and setMotionJpeg follow interval.isMotionJpeg, so the view
		// starts in the stream kind the interval records.
		mCamera = new CameraView(getActivity(), interval.isMotionJpeg());
		mCamera.setUrl(mUrl);
		if (interval.isMotionJpeg()) {
			mCamera.setMotionJpeg(true);
		}
		mCamera.setUpdateListener(onUpdate);
		// At end of stream, playback stops and the bar is pinned to its maximum.
		mCamera.setEOFListener(new CameraView.OnEndOfFileLListener() {

			@Override
			public void onEOF() {
				mCamera.stopPlayback();
				mSeekBar.setProgress(mSeekBar.getMax());
			}
		});

		// Index 0 places the camera beneath the wrapper's other children.
		wrapper.addView(mCamera, 0);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.d("onStopTrackingTouch: ", String.valueOf(seekBar.getProgress()));
				slidingBar=false;
				// Motion JPEG can only restart at a new position, so its stream is rebuilt at the
				// chosen progress. Video seeks in place, or restarts from 0 first when it is
				// stopped.
				if (mCamera.getMotionJpeg()) {
					resetCamera(seekBar.getProgress());
				} else {
					if (mCamera.getVideoView().isPlaying()) {
						mCamera.getVideoView().seekTo(seekBar.getProgress());
					} else {
						resetCamera(0);
						mCamera.getVideoView().seekTo(seekBar.getProgress());
					}

				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				Log.d("onStartTrackingTouch: ", String.valueOf(seekBar.getProgress()));
				slidingBar=true;
				// The update listener is detached during a motion JPEG drag; resetCamera
				// reattaches it on release.
				if(mCamera.getMotionJpeg())
					mCamera.setUpdateListener(null);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Log.d("onProgressChanged: ", String.valueOf(seekBar.getProgress()));
				// The label shows the interval start timestamp plus the bar position, for both
				// stream kinds.
				if (mCamera.getMotionJpeg())
					mRecordDateTime.setText(camera.getName() + " "
							+ DateFormat.format("dd-MM-yyyy kk:mm:ss", progress + interval.getStartTimestamp(record)));
				else{
					mRecordDateTime.setText(camera.getName() + " "+ DateFormat.format("dd-MM-yyyy kk:mm:ss", progress + interval.getStartTimestamp(record)));
				}
				
			}
		});
		root.findViewById(R.id.prev).setOnClickListener(this);
		root.findViewById(R.id.next).setOnClickListener(this);
		root.findViewById(R.id.save).setOnClickListener(this);
		root.findViewById(R.id.save).setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// A long press exports the interval shown, from its start, as a motion JPEG
				// recording: an H.264 interval's rtsp URL cannot be fetched over HTTP.
				getActivity().startService(new Intent(getActivity(), RecordExporter.class)
						.putExtra("url", interval.getMotionJpegStreamURL(getApp(), camera, server, interval.getDateParameter(record, 0)))
						.putExtra("filename", interval.getRecordFilename(record)));
				return true;
			}
		});
		// Disabled until the first position update reports the camera available.
		root.findViewById(R.id.save).setEnabled(false);

		if (root.findViewById(R.id.fullscreen) != null)
			root.findViewById(R.id.fullscreen).setOnClickListener(this);

		// Prev is enabled except at the first interval, and next only when a following interval
		// exists with a non-empty end value. An interval not found gives pos -1, so next then
		// checks the first interval.
		int pos = getIntervalPosition();
		root.findViewById(R.id.prev).setEnabled(pos != 0);
		if (pos != record.size() - 1) {
			IntervalItem item = new IntervalItem(record.get(pos + 1));
			if (item.getEnd().length() != 0)
				root.findViewById(R.id.next).setEnabled(true);
			else
				root.findViewById(R.id.next).setEnabled(false);
		} else
			root.findViewById(R.id.next).setEnabled(false);

		return root;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// configuration check result - portrait = true
		boolean portraitInterface = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
		// Only phones tie fullscreen to orientation: landscape sets the window fullscreen flag,
		// the tabs manager's fullscreen state and hides the logo bar, while tablets keep their
		// layout.
		if (!isTabletDevice()) {
			if (!portraitInterface) {
				getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			// if portraint - not fullscreen
			getApp().getTabsManager().setFullScreen(!portraitInterface);

			mLogoBar.setVisibility(portraitInterface ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// unlimit orientation change
		((FragmentTabs) getActivity()).resetOrientationLimit();
		// Applies the layout for the current orientation on every resume.
		onConfigurationChanged(getResources().getConfiguration());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Undoes fullscreen and locks orientation when the fragment pauses; on a landscape tablet
		// the list, which fullscreen may have hidden, is shown again.
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// disable orientation change
		((FragmentTabs) getActivity()).limitOrientation();
		getApp().getTabsManager().setFullScreen(false);

		if (isTabletDevice()) {
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
				getActivity().findViewById(R.id.listWrapper).setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Stops playback, rebuilds the URL, then prepares and reattaches the update listener, so the
	 * new stream reports to onUpdate. After a fallback the URL is the motion JPEG one at the
	 * interval's seek offset, and the offset argument is not used.
	 */
	private void resetCamera(int offset) {
	
		mCamera.stopPlayback();		
		mUrl = interval.getStreamUrl(getApp(), camera, record, server,offset);
		if (fallback)
			mUrl=interval.getMotionJpegStreamURL(getApp(), camera, server, interval.getDateParameter(record, interval.getSeekOffset()));
		mCamera.setUrl(mUrl);
		mCamera.prepare();
		mCamera.setUpdateListener(onUpdate);
		
		
	}

	/**
	 * Linear search by IntervalItem equality, returning the index in record or -1 when the
	 * interval is absent.
	 */
	private int getIntervalPosition() {
		int cnt = 0;
		for (XMLObject object : record) {
			IntervalItem candidate = new IntervalItem(object);
			if (interval.equals(candidate))
				return cnt;
			cnt++;
		}
		return -1;

	}

	private void navigateIntervals(int offset) {
		int pos = getIntervalPosition();

		// Moves only when the target stays in range: from position 0, an offset of -1 leaves the
		// interval unchanged. A move resets the bar's maximum and restarts playback from the new
		// interval's start.
		if ((offset < 0 && pos > 0) || (offset > 0 && pos < record.size() - 1)) {
			interval = new IntervalItem(record.get(pos + offset));
			mSeekBar.setMax((int) interval.getDuration(record));
			resetCamera(0);
		}
		// Button states follow the same rule as in onCreateView, applied to the target position.
		root.findViewById(R.id.prev).setEnabled(pos + offset != 0);
		if (pos + offset != record.size() - 1) {
			IntervalItem item = new IntervalItem(record.get(pos + offset + 1));
			if (item.getEnd().length() != 0)
				root.findViewById(R.id.next).setEnabled(true);
			else
				root.findViewById(R.id.next).setEnabled(false);
		} else
			root.findViewById(R.id.next).setEnabled(false);

	}

	private void fullscreen(View v) {

		// Toggles on the action bar's visibility; leaving fullscreen shows the list again only in
		// landscape.
		if (getActivity().getActionBar().isShowing()) {
			getActivity().getActionBar().hide();

			getActivity().findViewById(R.id.listWrapper).setVisibility(View.GONE);
			v.setBackgroundResource(R.drawable.multiview_fullscreen_on);
		} else {
			getActivity().getActionBar().show();
			v.setBackgroundResource(R.drawable.multiview_fullscreen);

			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
				getActivity().findViewById(R.id.listWrapper).setVisibility(View.VISIBLE);

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.next: {
			navigateIntervals(1);
			break;
		}
		case R.id.save: {

			// A short press goes to CameraView.save, while the long press handler exports through
			// RecordExporter instead.
			mCamera.save();

			break;
		}
		case R.id.fullscreen: {
			fullscreen(v);
			break;
		}
		case R.id.prev: {
			navigateIntervals(-1);
			break;
		}
		}
	}
}
