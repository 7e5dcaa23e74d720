/*
 * Shows one live camera stream inside a frame layout. The stream is either motion JPEG frames
 * decoded on a worker thread and painted onto a SurfaceView, or an H.264 stream played by a
 * VideoView. Surface callbacks drive the flow: surfaceCreated calls prepare, which shows a loading
 * placeholder, restores the server session if needed and opens the stream, and surfaceDestroyed
 * stops it. Worker threads and timers report back through Handlers, so views change on the thread
 * that built those handlers. A one-second timer turns the decoder's frame and byte counters into
 * FPS and kilobit figures for the info panel and the update listener, while buttons and gestures
 * send pan, tilt, zoom, centering, recording and snapshot requests to the server.
 */
package com.valberia.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.valberia.android.CameraManager;
import com.valberia.android.R;
import com.valberia.android.model.CameraItem;
import com.valberia.android.model.ResponseObject;
import com.valberia.android.model.User;
import com.valberia.android.utilities.MjpegInputStream;
import com.valberia.android.utilities.ServerCall;
import com.welrozo.android.framework.ui.SimpleDialog;
import com.welrozo.android.framework.utilities.Log;
import com.welrozo.android.framework.utilities.Utils;
import com.welrozo.android.framework.utilities.web.RestResponse;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives its own surface holder callbacks, clicks and touches from the control buttons, and the
 * VideoView's prepared and error events.
 */
public class CameraView extends FrameLayout implements SurfaceHolder.Callback, View.OnClickListener,
		View.OnTouchListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
	private CameraManager app;
	
	/**
	 * Reads frames from mIn until the stream ends or the thread is interrupted, drawing each one
	 * centered on the surface. It is created in startPlayback, so its Handler belongs to the
	 * thread that called startPlayback, and all view changes happen there.
	 */
	private class MjpegViewThread extends Thread {
		/**
		 * Message codes: 0 means the first frame arrived, so the placeholder is removed and the
		 * controls are enabled. 1 means reading failed and is handled like a player error. 2 means
		 * the stream ended and is passed to the end-of-file listener if one is set.
		 */
		private Handler update = new Handler() {
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
				case 0:
					clearPlaceholder();
			    	updatecameraControls(true);
					break;
				case 1:
					onError(null, 1, 0);
					break;
				case 2:
					if (eofListener != null) {
						eofListener.onEOF();
					}
					break;
				}
			};
		};
		@Override
		public void run() {
			Bitmap b;

			Rect bgRect = new Rect();
			Rect destRect = new Rect();
			try {
				// Each frame is kept in mCameraBitmap so getCameraBitmap and snapshots can use the
				// latest one; a null frame ends the loop without any message.
				while ((b=(mCameraBitmap = mIn.readMjpegFrame())) != null) {
					isOldFormatTimeStamp = MjpegInputStream.isOldFormatTimeStamp;
					// An interrupt from stopPlayback ends the loop before the surface is locked
					// again.
					if (Thread.interrupted()) break;
					// start resets isPrepared, so only the first frame of each connection sends
					// message 0.
					if (!isPrepared) {
						isPrepared = true;
						update.sendEmptyMessage(0);
					}		
					// The destination rectangle is recomputed for every frame, so a resized view
					// or a change in frame size takes effect at once.
					bgRect.set(0, 0, getWidth(), getHeight());
					destRect(destRect, mCameraBitmap.getWidth(), mCameraBitmap.getHeight());
					Canvas c = mHolder.lockCanvas();
					// The background drawable is painted over the whole surface first, which also
					// covers the bars left beside a frame whose aspect ratio differs from the
					// view's.
					Drawable d = getResources().getDrawable(R.drawable.dark_bg_normal);
					d.setBounds(bgRect);
					d.draw(c);
					c.drawBitmap(mCameraBitmap, null, destRect, null);
					
					mHolder.unlockCanvasAndPost(c);
					if (counter != null) {
						// Each drawn frame adds one to mFPS and, on the next line, its size in
						// kilobits to bandwidth. Integer division truncates, so a 50000 byte frame
						// adds 48 * 8 = 384, and a frame under 1024 bytes adds nothing.
						mFPS++;
						// kilobits of the current frame
						bandwidth += mIn.getContentLength() / 1024L * 8L;
					}
				}
			} catch (EOFException e) {
				Log.w("Failed to draw mjpeg.", e);
				// When stopPlayback interrupted the thread, the end of the stream is expected and
				// no message is sent.
				if (!Thread.interrupted()) {
					update.sendEmptyMessage(2);
				}
				
			} catch (Exception e) {
				Log.w("Failed to draw mjpeg.", e);
				// The same check keeps a deliberate stop, which closes the stream under the
				// reader, from showing the error placeholder.
				if (!Thread.interrupted()) {
					update.sendEmptyMessage(1);
				}
			}
		}
	}
	
	
	
	
	private ScaleGestureDetector mScaleGestureDetector;
	/**
	 * Frames drawn since the last stats tick; the decode thread increments it and the timer resets
	 * it.
	 */
	private int mFPS = 0;
	/**
	 * Kilobits received since the last stats tick, reset together with mFPS.
	 */
	private int bandwidth = 0;
	private MjpegViewThread thread;
	private MjpegInputStream mIn = null;
	private boolean isZooming = false;
	/**
	 * True once the current connection has drawn a frame; start sets it false before each mjpeg
	 * connection.
	 */
	private boolean isPrepared = false;
	/**
	 * Whether the stream is playing and the controls may be used; set by updatecameraControls and
	 * required by tap-to-center.
	 */
	private boolean isAvailable = false;
	/**
	 * True selects the SurfaceView painting path and false selects the VideoView path.
	 */
	private boolean isMotionJpeg = true;
	private Rect dragrect = new Rect();
	/**
	 * Set once a move leaves the view's bounds and cleared on the next up event; while it is set,
	 * tap-to-center is skipped for that gesture.
	 */
	private boolean isDragging = false;
	/**
	 * mjpeg or h264 surface
	 */
	private SurfaceView mSurface;
	
	/**
	 * info panel
	 */
	private View infoPanel;
	/**
	 * place holder
	 */
	private View mPlaceholder;
	
	/**
	 * counter
	 */
	private Timer counter;	
	
	private GestureDetector mGestureDetector;	
	private View cameraControls;
	private OnUpdateListener updateListener;
	private OnGestureListener gesturesListener;
	private OnEndOfFileLListener eofListener;
	private CameraItem mCamera;
	/**
	 * stream url
	 */
	private String mUrl;
	
	/**
	 * Holder of the current surface. It is volatile because the decode thread locks its canvas
	 * while setMotionJpeg may replace it.
	 */
	private volatile SurfaceHolder mHolder;
	
	/**
	 * Views inflated from layout XML start on the H.264 path; setMotionJpeg switches to the other
	 * path.
	 */
	public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, false);
    }    
    public CameraView(Context context, boolean motionJpeg) {
        super(context);                
        init(context, motionJpeg);
    } 
    
    /**
	 * @return the infoPanel
	 */
	public View getInfoPanel() {
		return infoPanel;
	}
    
	/**
	 * Detaches the panel but keeps it for reuse. It also drops the control view, so later
	 * updatecameraControls calls do nothing until setCameraControls is called again.
	 */
	public void hideInfoPanel() {
		if (infoPanel != null){
			removeView(infoPanel);    	    	
		}
		cameraControls = null;
	}
	
    /**
     * When the panel is already a child of this view, it is only raised to the top and its text
     * and timer stay as they are. Otherwise the panel is inflated once and reused, appended above
     * every other child, filled with the camera name and a zero rate line, and its delete button
     * is wired to remove. mCamera must be set before this is called.
     */
    public void showInfoPanel(OnClickListener remove) {
    	if (infoPanel != null) {
    		ViewParent vp = infoPanel.getParent();
    		if (vp != null && vp.equals(this)){
    			infoPanel.bringToFront();
    			return;
    		}
    	}
    	
    	if (infoPanel != null){
    		removeView(infoPanel);
    	}
    	if (infoPanel == null){
    		infoPanel = LayoutInflater.from(getContext()).inflate(R.layout.camera_view_top_panel, null);
    	}
    	
    	if (cameraControls != null){
    		cameraControls.setVisibility(View.VISIBLE);
    	}
    	
    	addView(infoPanel,new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    	
    	TextView camName = (TextView) infoPanel.findViewById(R.id.cameraName);
		TextView info = (TextView) infoPanel.findViewById(R.id.cameraInfo);
		
		camName.setText(mCamera.getName());
		
		if (isMotionJpeg){
			info.setText(getContext().getString(R.string.camera_info,0,0));
		}else{
			info.setText("");   			
		}
		infoPanel.findViewById(R.id.delete).setOnClickListener(remove);
		
		// Replaces whichever timer counter holds, including one started by setUpdateListener, so
		// afterwards only this panel timer runs and it does not call the update listener.
		if (counter != null) {
    		counter.cancel();
    		counter = null;
    	}
		
		// Runs at once and then every CAMERA_UPDATE_TIME ms. It posts the per-tick totals and
		// resets them, and with the divider of 1 and a 1000 ms period these totals are per-second
		// rates.
		counter = new Timer();
		counter.schedule(new TimerTask(){
    			// The Handler is built when the task is created here, so the label update runs on
    			// this method's calling thread while run executes on the timer thread.
    			private Handler update = new Handler(){
    				public void dispatchMessage(Message msg) {
    					int[] data = (int[]) msg.obj;
    					if (infoPanel != null){
	    					TextView info = (TextView) infoPanel.findViewById(R.id.cameraInfo);
	    					if (isMotionJpeg){
	    						info.setText(getContext().getString(R.string.camera_info,data[0],data[1]));
	    					}
    					}    					
    				};
    			};
    			@Override
    			public void run() {
    				int perSecondDivider = 1;		
    				update.sendMessage(Message.obtain(this.update, 0, new int[]{mFPS / perSecondDivider,bandwidth / perSecondDivider}));						
    				mFPS = 0;	
					bandwidth = 0;
    			}	    			
    		}, 0, CAMERA_UPDATE_TIME);
    }
    
	/**
	 * Returns the last decoded frame, or the placeholder image decoded from resources when no
	 * frame has been read yet.
	 */
	public Bitmap getCameraBitmap(){
    	Bitmap out = null;
    	if (mCameraBitmap == null){
    		out = BitmapFactory.decodeResource(getResources(), R.drawable.camera_placeholder);
    	}else{
    		out = Bitmap.createBitmap(mCameraBitmap);
    	} 
    	return out;
    }
    private Bitmap mCameraBitmap;
    /**
     * Fits a bitmap of the given size into the view, keeping its aspect ratio, centered and inset
     * 2 pixels on each side, and writes the result into the caller's rect. For a 1000x800 view and
     * a 640x480 frame, the height of 750 fits, giving (2, 27, 998, 773). For a 1000x600 view, the
     * height is capped at 600 and the width becomes 800, giving (102, 2, 898, 598).
     */
    private void destRect(Rect rect, int bitmapWidth, int bitmapHeight) {
    	if (rect == null){
    		rect = new Rect();
    	}
		float bitmapAspect = (float) bitmapWidth / (float) bitmapHeight;
		float tempy = 0, tempx = 0;
		int width = getWidth();
		int height = (int) ((float)getWidth() / bitmapAspect);
		if (height > getHeight()) {
			height = getHeight();
			width = (int) ((float) getHeight() * bitmapAspect);
		}
		tempx = getWidth() / 2 - width / 2;
		tempy = getHeight() / 2 - height / 2;
		rect.set((int)(tempx+2), (int)(tempy+2) , (int)(width+tempx-2), (int)(height+tempy-2));
	}
    
	/**
	 * Shows the loading state: the image is cleared, the spinner is shown and the message is
	 * hidden. The placeholder is removed first so it is never added twice. With several children
	 * it is inserted at index 1, just above the first child and below later ones such as the info
	 * panel.
	 */
	private void drawPlaceholder() {
		try{
			clearPlaceholder();
			if (mPlaceholder == null){
	    		mPlaceholder = LayoutInflater.from(getContext()).inflate(R.layout.camera_placeholder, null);
	    	}
			((ImageView)mPlaceholder.findViewById(R.id.placeholderImage)).setImageDrawable(getResources().getDrawable(android.R.color.transparent));
			mPlaceholder.findViewById(R.id.placeholderProgress).setVisibility(View.VISIBLE);
			mPlaceholder.findViewById(R.id.placeholderMessage).setVisibility(View.GONE);
			if (getChildCount() > 1){
				addView(mPlaceholder,1);	
			}else{
				addView(mPlaceholder);
			}		
    	}catch (Exception e) {
    		Log.w("Failed to draw placeholder");
		}
	}
	
	/**
	 * Hides the placeholder layout and detaches it; the inflated view is kept so drawPlaceholder
	 * and onError can reuse it.
	 */
	private void clearPlaceholder() {
		try{
			if (mPlaceholder != null){
				mPlaceholder.findViewById(R.id.placeholderLayout).setVisibility(View.GONE);
				removeView(mPlaceholder);			
	    	}
		}catch (Exception e) {
			Log.w("Failed to clear placeholder");
		}		
	}
	
	/**
	 * Swaps the playback surface. The old holder's callback is removed before the old view is
	 * dropped, so its destruction does not reach surfaceDestroyed. The new surface is appended
	 * above the existing children, and its creation calls prepare through surfaceCreated.
	 */
	public void setMotionJpeg(boolean motionJpeg){
		isMotionJpeg = motionJpeg;
		
		if (mSurface != null){
    		mSurface.getHolder().removeCallback(this);
    		removeView(mSurface);
    	}
		
		if (motionJpeg){
			mSurface = new SurfaceView(getContext());
		}else{
			mSurface = new VideoView(getContext());
		}
		
		addView(mSurface, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		mHolder = mSurface.getHolder();
		
		mHolder.setFormat(PixelFormat.TRANSPARENT);
		mHolder.addCallback(this);
	}
	
	public boolean getMotionJpeg(){
		return isMotionJpeg;
	}
    
	/**
     * @param motionJpeg true for motionJpeg / false for h264
     */
    private void init(Context context, boolean motionJpeg){
    	setKeepScreenOn(true);
    	setBackgroundResource(R.drawable.dark_bg_normal);
    	setPadding(0, 0, 0, 0);
    	
    	// The context must be an Activity, because its application object is read through this
    	// cast.
    	app = (CameraManager) ((Activity)context).getApplication();
    	
    	//init gesture detectors
    	mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
    		@Override
    		public boolean onDoubleTap(MotionEvent e) {
    			return true;
    		}
		});
    	// A pinch sends one zoom step when it ends, in the direction of the last scale factor
    	// seen. A factor above 1.0 zooms in and anything else zooms out, and only cameras that
    	// support zoom get the step.
    	mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener(){
    		private boolean isZoomIn = false;
    		@Override
    		public boolean onScaleBegin(ScaleGestureDetector detector) {    			
    			// Marks the gesture as a pinch so the up event that finishes it does not also
    			// center the camera.
    			isZooming = true;
    			return super.onScaleBegin(detector);
    		}
    		
    		@Override
    		public boolean onScale(ScaleGestureDetector detector) {
    			isZoomIn = (detector.getScaleFactor() > 1.0f);
    			return true;
    		}
    		
    		@Override
    		public void onScaleEnd(ScaleGestureDetector detector) {
    			super.onScaleEnd(detector);
    			if (mCamera != null && mCamera.isSupportsZoom()){
    				if (isZoomIn) {
    					zoomIn(null);
					} else {
						zoomOut(null);
					}
    			}
    		}
		});
    	setMotionJpeg(motionJpeg);
    }
    
    /**
     * Starts the decode thread when start has opened an mjpeg stream. With no stream, the H.264
     * path hands the url to the VideoView, and the mjpeg path reports the failure through onError
     * so the placeholder shows its message.
     */
    public void startPlayback(){    	
    	if (mIn != null){
    		thread = new MjpegViewThread();
			thread.start();    		
    	} else {
    		if (!isMotionJpeg) {
				tryH264();
			} else {
				onError(null, 1, 0);
			}
		}
    }
    /**
     * Called in surface destroyed 
     */
    public void stopPlayback(){
    	// Interrupts the decode thread, then shuts down the stream's connection and closes it, so
    	// a reader blocked on the network also stops. Cancelling the stats timer also stops the
    	// frame counting in the decode loop.
    	if (mIn != null){
    		if (thread != null) {
    			thread.interrupt();
    		}
    		try{
    			mIn.getHttpclient().getConnectionManager().shutdown();
    			mIn.close();
    			mIn = null;
    		}catch (Exception e) {
				Log.e("Failed to stop mjpeg.",e);
			}    		
    	}
    	if (counter != null) {
    		counter.cancel();
    		counter = null;
    	}
    	if (!isMotionJpeg){
    		getVideoView().stopPlayback();
    	}
    }
    
    public VideoView getVideoView() {
    	return (VideoView) mSurface;
	}
    
    /**
     * Disables the controls, shows the loading placeholder and then starts the stream. For a
     * logged-in user whose session has not been restored yet, a getCurrentTime call with the
     * session keys goes first, and start runs only on a non-error reply; after an error reply the
     * loading placeholder stays.
     */
    public void prepare(){    	
    	updatecameraControls(false);
    	
    	drawPlaceholder();
    	
    	if(app.isLoggedIn() && !app.isSessionRestored) {
    		HashMap<String, String> keys = app.getUserSessionKeys();
    		ServerCall call = new ServerCall(getContext(), "api/account/", "getCurrentTime", keys, null);
    		call.setOnCompleteListener(new ServerCall.OnCompleteListener() {
				
				@Override
				public void onComplete(RestResponse rawResponse,
						ResponseObject response) {
					if (!response.isError()) {
						app.isSessionRestored = true;
						start();
					}
				}
			});
    		call.execute();
    	} else {
    		start();
    	}
    }
    
   /**
    * Does nothing without a url. If the url carries session_id= but not the current user's id,
    * everything after that marker is replaced by the id, so a?session_id=old&x=1 becomes
    * a?session_id=new. An mjpeg connection is then opened on a low-priority thread, and a Handler
    * built on the calling thread runs startPlayback there once the read returns.
    */
   private void start() {
	   String session_id = "session_id=";
    	if (mUrl != null) {
    		User user = app.getUser();
    		if (user != null && mUrl.contains(session_id) && !mUrl.contains(user.getSessionId())) {
    			try{
    				int pos1 = mUrl.indexOf(session_id)+session_id.length();    			
    				mUrl = mUrl.replace(mUrl.substring(pos1, mUrl.length()), user.getSessionId());
    			} catch (Exception e) {
				}
    		}
    		if (isMotionJpeg){
    			// Cleared so the first frame of the new connection removes the placeholder again.
    			isPrepared = false;
    			Thread t = new Thread(new Runnable() {
    				private Handler update = new Handler(){
    					@Override
    					public void dispatchMessage(Message msg) {
    						super.dispatchMessage(msg);
    						startPlayback();
    					}
    				};
    				
    				public void run() {
    					// If read returns null, startPlayback takes its no-stream branch and
    					// reports the error.
    					mIn = MjpegInputStream.read(mUrl);
    					//post
    					update.sendEmptyMessage(0);
    				}
    			});
    			t.setPriority(Thread.MIN_PRIORITY);
    			t.start();
    		} else {
    			//H.264
    			startPlayback();	    			
    		}
    	}
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (isMotionJpeg){
			try{
				Canvas c = holder.lockCanvas();
				holder.unlockCanvasAndPost(c);
			}catch (Exception e) {
				Log.w("Failed to resize motion jpeg",e);
			}			
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Each new surface, including one created by setMotionJpeg during fallback, runs the whole
		// prepare sequence again.
		prepare();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Paired with surfaceCreated: the stream and stats timer are released whenever the surface
		// goes away.
		stopPlayback();
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Handles VideoView errors and also mjpeg failures, which call it with a null player.
		// Controls are disabled, and the placeholder is redrawn with its spinner replaced by the
		// message; none of the placeholder work happens if the placeholder was never created.
		updatecameraControls(false);
		boolean restoreInfoPanel = false;
		boolean fallback = false;
		if (mPlaceholder != null){
			drawPlaceholder();
			mPlaceholder.findViewById(R.id.placeholderProgress).setVisibility(View.GONE);
			mPlaceholder.findViewById(R.id.placeholderMessage).setVisibility(View.VISIBLE);
			// An H.264 failure with a known camera falls back to mjpeg without telling the
			// listener. The url becomes the camera's motion JPEG url plus its stream parameters,
			// and the surface is rebuilt. If the info panel was attached, it is added again so it
			// stays above the new surface.
			if (!isMotionJpeg) {
				fallback = true;
				if (mCamera != null) {
					if (infoPanel != null) {
						if(infoPanel.getParent() != null) {
							restoreInfoPanel = true;
						}
					}
					setUrl(mCamera.getMotionJpegURL(app) + mCamera.getStreamURLParameters(app));
					setMotionJpeg(true);
					if (restoreInfoPanel) {
						if(infoPanel != null) {
							removeView(infoPanel);
							addView(infoPanel, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
						}
					}
					return true;
				}
			} else {
				mPlaceholder.findViewById(R.id.placeholderLayout).setVisibility(View.VISIBLE);
				((TextView)mPlaceholder.findViewById(R.id.placeholderMessage)).setText(R.string.stream_not_available);
				((ImageView)mPlaceholder.findViewById(R.id.placeholderImage)).setImageResource(R.drawable.camera_placeholder);
			}
		}
		// The listener receives fallback true only when H.264 failed and no camera was set.
		if (updateListener != null){
			updateListener.onError(fallback);
		}
		return true;
	}
	@Override
	public void onPrepared(MediaPlayer mp) {        
		// The VideoView is shrunk to its content and centered with the same 2-pixel margins that
		// destRect leaves around mjpeg frames, then it is started and the controls are enabled.
		clearPlaceholder();
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,Gravity.CENTER);
		lp.setMargins(2, 2, 2, 2);
		getVideoView().setLayoutParams(lp);
        getVideoView().start();
        updatecameraControls(true);
    }
	
	private void tryH264(){
		// Only sets the path and listeners; the VideoView then prepares and calls onPrepared or
		// onError.
		getVideoView().setVideoPath(mUrl);
		getVideoView().setOnPreparedListener(this);
		getVideoView().setOnErrorListener(this);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A double tap goes only to the gesture listener, and that event skips the pinch and drag
		// handling below.
		if (mGestureDetector.onTouchEvent(event) && gesturesListener != null) {
			gesturesListener.onDoubleTap();
		} else {
			mScaleGestureDetector.onTouchEvent(event);
	        // This centering check runs before isZooming and isDragging are cleared further down,
	        // so the up event that ends a pinch or an outside drag does not also center the
	        // camera.
	        if(event.getAction() == MotionEvent.ACTION_UP && !isZooming && !isDragging ) {
	        	// center the camera on the touched point
	            cameraPTZCENT(this.getWidth(),this.getHeight(),(int)event.getX(),(int)event.getY());
	        }
	        if (event.getAction() == MotionEvent.ACTION_UP && isZooming){
	        	isZooming = false;
            }
	        if (event.getAction() == MotionEvent.ACTION_MOVE && gesturesListener != null){
	        	dragrect.set(0,0,this.getWidth(),this.getHeight());
	        	// A drag counts only once the finger leaves the view's bounds; from then on every
	        	// move is forwarded to the listener.
	        	if (!dragrect.contains((int)event.getX(), (int)event.getY())){
		        	isDragging = true;
		        	gesturesListener.onDrag(event);
	        	}
	        }
	        if (event.getAction() == MotionEvent.ACTION_UP && gesturesListener != null && isDragging){
	        	isDragging = false;
	        	gesturesListener.onDragEnd(event);
	        }
		}
        // The event is always consumed, so later moves and the up event keep arriving here.
        return true;
	}
	
	public OnUpdateListener getUpdateListener() {
		return updateListener;
	}

	/**
	 * Setting a listener replaces the stats timer with one that also reports the stream time
	 * offset; passing null cancels whatever timer is held in counter.
	 */
	public void setUpdateListener(OnUpdateListener updateListener) {		
		this.updateListener = updateListener;
		// Unlike the panel timer, each tick also calls the listener's onInfoUpdated with a stream
		// time offset.
		if (updateListener != null){
			// A stats timer already running is stopped first, so one timer reads the counters.
			if (counter != null) {
				counter.cancel();
			}
			counter = new Timer();
			counter.schedule(new TimerTask(){
        		private Handler update = new Handler(){
    				public void dispatchMessage(Message msg) {
    					// Checked again because a message can still arrive after the listener has
    					// been cleared.
    					if (CameraView.this.updateListener != null) {
    						int[] data = (int[]) msg.obj;
    						if (infoPanel != null){
    	    					TextView info = (TextView) infoPanel.findViewById(R.id.cameraInfo);
    	    					if (isMotionJpeg){
    	    						info.setText(getContext().getString(R.string.camera_info,data[0],data[1]));
    	    					}
        					} 
    						// The offset is the stream's current time offset for mjpeg, or the
    						// VideoView position in milliseconds for H.264. On the mjpeg path with
    						// no open stream, no update is sent.
    						if(isMotionJpeg && mIn != null){
    							CameraView.this.updateListener.onInfoUpdated(data[0], data[1], mIn.getCurrentTimeOffset());
    						} else if(!isMotionJpeg) {
    							Log.d("getVideoView().getCurrentPosition():" + getVideoView().getCurrentPosition());
    							CameraView.this.updateListener.onInfoUpdated(data[0], data[1], getVideoView().getCurrentPosition());
    						}
    					}
    				};
    			};
    			@Override
    			public void run() {
    				int perSecondDivider = 1;		
    				update.sendMessage(Message.obtain(this.update, 0, new int[]{mFPS / perSecondDivider, bandwidth / perSecondDivider}));						
    				mFPS = 0;	
					bandwidth = 0;
    			}	    			
    		}, 0, CAMERA_UPDATE_TIME);
		} else {
			if(counter != null) {
				counter.cancel();
				counter = null;
			}
		}
	}	

	/**
	 * Each direction method sends one step through cameraPTZ. When given a button that stays
	 * pressed, the step repeats until the button is released.
	 */
	public void up(View v){
		cameraPTZ(v, "Up");
	}
    
    public void down(View v){
    	cameraPTZ(v, "Down");
    }
	
    public void left(View v){    	
    	cameraPTZ(v, "Left");
    }
    
    public void right(View v){    	
    	cameraPTZ(v, "Right");
    }
    
    public void zoomIn(View v){    			
        cameraPTZ(v, "In");    	
    }
    
    public void zoomOut(View v){    	
    	cameraPTZ(v, "Out");
    }
    
    /**
     * After the user confirms the dialog, the server is asked to record. The camera id is added to
     * a copy of the session keys, not to the map returned by the application.
     */
    public void record(){
		if (mCamera != null){
			SimpleDialog dialog = new SimpleDialog(getContext().getString(R.string.recording_started),
					getContext().getString(R.string.the_next_60_seconds_will_be_recorded));
			dialog.show(getContext(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					HashMap<String, String> keyValues = new HashMap<String, String>(app.getUserSessionKeys());
					keyValues.put("camera_id", mCamera.getID());
					ServerCall servercall = new ServerCall(getContext(), "api/motrec/", "triggerRecording", keyValues, null);
					servercall.execute();
				}
			});  				
		}
    }
    
    /**
     * Saves a snapshot named from the app name, _snapshot and the current time in milliseconds.
     * When external storage is not mounted, an error dialog is shown instead.
     */
    public void save(){
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		    createExternalStoragePublicPicture(getContext().getString(R.string.app_name)+"_snapshot" + System.currentTimeMillis() + ".jpg");
		} else {    			
			SimpleDialog dialog = new SimpleDialog(getContext().getString(R.string.sd_card_error),
					getContext().getString(R.string.sd_mount_error));
			dialog.show(getContext());
		}
    }
    
    /**
     * Directions requested while a PTZ call is in flight. They are sent one at a time, oldest
     * first, because remove(0) takes the first element.
     */
    private volatile Stack<String> mQueuedDirecations = new Stack<String>();
    
    /**
     * True while a moveToDirection request is pending; new directions are queued instead of sent.
     */
    private boolean isPTZActive = false;
    
    /**
     * Sends one move. When it completes, the same direction is repeated if the reply is OK and the
     * originating button is still pressed, and then the oldest queued direction is sent. Queued
     * directions carry a null view, so they never repeat. If the repeat already started a request,
     * the dequeued direction is queued again behind it. With no camera set and no call pending,
     * nothing is sent or queued.
     */
    private void cameraPTZ(final View v, final String direction){
    	if (isPTZActive) {
			mQueuedDirecations.add(direction);
		} else {
			if (mCamera != null){
				HashMap<String, String> values = new HashMap<String, String>(app.getUserSessionKeys());
				values.put("camera_id", mCamera.getID());
				values.put("direction", direction);
				
				isPTZActive = true;
				
				ServerCall servercall = new ServerCall(getContext(), "api/ptz/", "moveToDirection", values, null);
				servercall.setOnCompleteListener(new ServerCall.OnCompleteListener() {
					
					@Override
					public void onComplete(RestResponse rawResponse,ResponseObject response) {
						isPTZActive = false;
						if (response.isOK() && v != null && v.isPressed()) {
							cameraPTZ(v, direction);
						}
						if (mQueuedDirecations.size() > 0) {
							String d = mQueuedDirecations.remove(0);
							cameraPTZ(null, d);
						}
					}
				});
				servercall.execute();				
			}
		}    	
    }
   
    /**
     * Asks the server to center the camera on a tapped point, sending the view size and touch
     * coordinates as strings. It runs only when the stream is available and the camera can pan and
     * tilt, and errors from the call are ignored.
     */
    private void cameraPTZCENT(int screenWidth,int screenHeight,int x,int y){
    	if (isAvailable && mCamera != null && mCamera.isSupportsPanTilt()) {
    		HashMap<String, String> values = new HashMap<String, String>(app.getUserSessionKeys());
        	values.put("camera_id", mCamera.getID());
        	values.put("width", ""+screenWidth);
        	values.put("height", ""+screenHeight);
        	values.put("x", ""+x);
        	values.put("y", ""+y);
    		ServerCall servercall = new ServerCall(getContext(), "api/ptz/", "moveToCenter", values, null);
    		servercall.setIgonreErrors(true);
    		servercall.execute();
    	}    	
    }
    
    /**
     * Runs on a new thread. With a camera set, a fresh image is downloaded from the camera url and
     * copied byte for byte; otherwise the current frame or placeholder is written as JPEG at
     * quality 100. The media scanner is told about the file either way, and the success dialog
     * appears through a Handler built on the calling thread.
     */
    private void createExternalStoragePublicPicture(final String filename) {
	    // Place the picture in the user's public pictures directory.
    	new Thread(new Runnable() {
			public void run() {
				try {
					File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		    		File file = new File(path, filename);
		    		
		    		path.mkdirs();
		    		FileOutputStream fos = new FileOutputStream(file);
	    			boolean success = false;
	    			if (mCamera != null){
		    			//do a simple copy
	    				File image = Utils.downloadFile(mCamera.getURL(app), getContext().getCacheDir(), true);
	    				FileInputStream fis = new FileInputStream(image);
	    				byte[] buffer = new byte[1024];
	    				int read;
	    				while((read = fis.read(buffer)) > 0) {
	    					fos.write(buffer, 0, read);
	    				}
	    				fis.close();
	    				success = true;
	    			} else {
	    				Bitmap b = getCameraBitmap();
	    				if (b != null) {
	    					b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	    					success = true;
	    				}
	    			}
		    		
					fos.close();
					
					// Tell the media scanner about the new file so that it is
					// immediately available to the user.
					MediaScannerConnection.scanFile(getContext(),
							new String[] { file.toString() }, null,
							null);
					if (success) {
						update.sendEmptyMessage(0);
					}		    		
				} catch (Exception e) {
					Log.e("Failed to make snapshot", e);
				}
			}
			private Handler update = new Handler(){
				public void dispatchMessage(Message msg) {
					super.dispatchMessage(msg);
					SimpleDialog dialog = new SimpleDialog(getContext().getString(R.string.success),
							getContext().getString(R.string.image_saved_in_your_image_gallery));
					dialog.show(getContext());
				};
			};
		}).start();
	    
	}
    
    public String getUrl() {
		return mUrl;
	}

	/**
	 * The timestamp flag is always appended with &, so the given url should already contain a
	 * query string; getUrl returns the extended form.
	 */
	public void setUrl(String url) {
		this.mUrl = url + "&include_timestamps=true";
		Log.w("Camera Url: "+url + "&include_timestamps=true");
	}

	public CameraItem getCamera() {
		return mCamera;
	}

	/**
	 * The camera must be non-null. Its stream url replaces the current one, but playback is not
	 * restarted here.
	 */
	public void setCamera(CameraItem mCamera) {
		this.mCamera = mCamera;
		setUrl(mCamera.getStreamURL(app));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.record:
			record();
			break;
		case R.id.io:
			// mCamera must be set; the IO dialog opens only for cameras that can relay IO.
			if (mCamera.isCanRelayIO()){
				IODialog dialog = new IODialog(getContext(), mCamera);
				dialog.show();
			}
			break;
		case R.id.save:
			save();
			break;
		default:
			break;
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {		
		// On a press, a move or zoom starts only if the camera supports it, and the button is
		// marked pressed so cameraPTZ keeps repeating. Releasing clears the pressed state, which
		// stops the repeat after the current request. Returning true on a press keeps the
		// following events coming to this listener.
		if (event.getAction() == MotionEvent.ACTION_DOWN){
			if (mCamera.isSupportsPanTilt()) {
				switch (v.getId()) {
				case R.id.up:
					up(v);
					break;
				case R.id.down:
					down(v);
					break;
				case R.id.left:
					left(v);
					break;
				case R.id.right:
					right(v);
					break;
				default:
					break;
				}
			}
			if (mCamera.isSupportsZoom()) {
				switch (v.getId()) {
				case R.id.zoom_in:
					zoomIn(v);
					break;
				case R.id.zoom_out:
					zoomOut(v);
					break;
				default:
					break;
				}
			}
			v.setPressed(true);
			return true;
		}else if (event.getAction() == MotionEvent.ACTION_UP){
			v.setPressed(false);
		}		
		return false;
	}
	
	public View getCameraControls() {
		return cameraControls;
	}
	
	public void setCameraControls(View cameraControls) {
		this.cameraControls = cameraControls;
		// Applies the last known availability to the new controls at once.
		updatecameraControls(isAvailable);
	}
	
	private void updatecameraControls(boolean isAvailable){
		// Availability is recorded even when no controls or camera are set. Each button is enabled
		// only while the stream is available and the camera supports its action, and record also
		// needs a non-demo camera. Listeners are attached again on every call.
		this.isAvailable = isAvailable;
		if (cameraControls != null && mCamera != null){
			
			cameraControls.setVisibility(View.VISIBLE);
			
			boolean isDemo = mCamera.isDemoCameraItem();
			boolean SupportsPanTilt = mCamera.isSupportsPanTilt();
			boolean SupportsZoom = mCamera.isSupportsZoom();
			boolean CanRelayIO = mCamera.isCanRelayIO();
			
			cameraControls.findViewById(R.id.up).setEnabled(isAvailable && SupportsPanTilt);	
			cameraControls.findViewById(R.id.down).setEnabled(isAvailable && SupportsPanTilt);
			cameraControls.findViewById(R.id.left).setEnabled(isAvailable && SupportsPanTilt);
			cameraControls.findViewById(R.id.right).setEnabled(isAvailable && SupportsPanTilt);
			
			cameraControls.findViewById(R.id.zoom_in).setEnabled(isAvailable && SupportsZoom);	
			cameraControls.findViewById(R.id.zoom_out).setEnabled(isAvailable && SupportsZoom);	
			
			cameraControls.findViewById(R.id.record).setEnabled(isAvailable && !isDemo);
			cameraControls.findViewById(R.id.io).setEnabled(isAvailable && CanRelayIO);
			cameraControls.findViewById(R.id.save).setEnabled(isAvailable);
			
			cameraControls.findViewById(R.id.up).setOnTouchListener(this);
			cameraControls.findViewById(R.id.down).setOnTouchListener(this);
			cameraControls.findViewById(R.id.left).setOnTouchListener(this);
			cameraControls.findViewById(R.id.right).setOnTouchListener(this);
			cameraControls.findViewById(R.id.zoom_in).setOnTouchListener(this);	
			cameraControls.findViewById(R.id.zoom_out).setOnTouchListener(this);	
			cameraControls.findViewById(R.id.save).setOnClickListener(this);	
			cameraControls.findViewById(R.id.io).setOnClickListener(this);	
			cameraControls.findViewById(R.id.record).setOnClickListener(this);	
		}
	}

	/**
	 * is camera available
	 * @return true if available
	 */
	public boolean isAvailable() {
		return isAvailable;
	}
	
	/**
	 * fps and bandwidth are per-tick totals from the one-second timer, with bandwidth in kilobits.
	 */
	public interface OnUpdateListener {
		public void onInfoUpdated(int fps, int bandwidth, long offset);	
		public void onError(boolean fallback);
	}
	
	public interface OnGestureListener {
		public abstract void onDrag(MotionEvent ev); 
		public abstract void onDragEnd(MotionEvent ev);
		public abstract void onDoubleTap();
	}
	
	/**
	 * Called on the decode thread's Handler thread when the mjpeg stream ends with an end-of-file.
	 */
	public interface OnEndOfFileLListener {
		public abstract void onEOF();
	}

	/**
	 * @return the dragListener
	 */
	public OnGestureListener getDragListener() {
		return gesturesListener;
	}

	/**
	 * @param dragListener the dragListener to set
	 */
	public void setDragListener(OnGestureListener dragListener) {
		this.gesturesListener = dragListener;
	}
	
	/**
	 * Period of both stats timers in milliseconds, which makes the per-tick counts per-second
	 * rates.
	 */
	private static final int CAMERA_UPDATE_TIME = 1000;
	
	/**
	 * timestamp format flag of the last read mjpeg frame
	 */
	public static boolean isOldFormatTimeStamp = false;
	
    public OnEndOfFileLListener getEOFListener() {
    	return eofListener;
    }
    
    public void setEOFListener(OnEndOfFileLListener eofListener) {
    	this.eofListener = eofListener;
    }
}
