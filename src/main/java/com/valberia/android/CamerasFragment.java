/*
 * Shows the user's cameras and folders as a list beside an optional multi-camera grid, in one of
 * three modes passed in as a fragment argument. The list data lives on the application object.
 * getCamerasFeed shows that cached data through fillData and starts CamerasService, whose
 * broadcasts reach camerasReceiver and go through fillData again. The open folder is the
 * application-wide folderId; fillData and getFolder derive the parent id and the folder names from
 * it, and back navigation and move prompts use those names. An overlay touch listener drags list
 * icons onto folders or grid cells, and every grid change is written back to the application
 * through saveMultiview. Camera and folder edits go to the server through ServerCall, then patch
 * the local list and request a fresh feed.
 */
package com.valberia.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.valberia.android.FragmentTabs.OnFragmetBackPress;
import com.valberia.android.model.CameraItem;
import com.valberia.android.model.CamerasFeedItem;
import com.valberia.android.model.FolderItem;
import com.valberia.android.model.LSUItem;
import com.valberia.android.model.MultiView;
import com.valberia.android.model.ResponseObject;
import com.valberia.android.ui.AddFolderDialog;
import com.valberia.android.ui.CameraView;
import com.valberia.android.ui.CamerasAdapter;
import com.valberia.android.ui.CamerasMultiView;
import com.valberia.android.ui.FavoritesDialog;
import com.valberia.android.utilities.CamerasService;
import com.valberia.android.utilities.ServerCall;
import com.welrozo.android.framework.ui.SimpleDialog;
import com.welrozo.android.framework.utilities.Log;
import com.welrozo.android.framework.utilities.XMLObject;
import com.welrozo.android.framework.utilities.web.RestResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Acts as the click listener for the grid control buttons wired in onCreateView; onClick tells
 * them apart by view id.
 */
public class CamerasFragment extends WrapperFragment implements OnClickListener {
	private FragmentActivity mContext;
	private CamerasAdapter mAdapter;
	/**
	 * Serves two purposes: it is the minimum age of the last snapshot refresh that onCreate
	 * checks, and it is the period of the snapshot timer started in onResume. The value is 1000 *
	 * 60 * 15 = 900000 ms.
	 */
	public final int REFRESH_LIST_CAMERAS_SNAP_SHOTS_TIME_OUT = 1000 * 60 * 15; // 15 minutes
	/**
	 * Created in onResume after any previous timer is cancelled, and cancelled in onPause, so one
	 * instance runs at most one timer.
	 */
	private Timer snapshotUpdater;
	private static final String EXTRA_MODE = "Mode";
	/**
	 * Static, so one loading dialog is shared by every instance of this fragment. stopPD dismisses
	 * it and nulls it before another is shown.
	 */
	private static ProgressDialog PD;
	private ListView mList;
	/**
	 * Id of the folder one level above the current one, where "0" is the top level. fillData
	 * resets it to "0" and getFolder fills it in while searching the tree.
	 */
	private String parentId = "0";
	/**
	 * Name of the current folder. It holds the root string until getFolder finds the real folder
	 * and replaces it.
	 */
	private String folderName = "";
	/**
	 * Paired with parentId; the back handler restores it as folderName when it moves up a level.
	 */
	private String parentFolderName = "";
	/**
	 * Name of the last folder a drag was dropped on. getFolderName falls back to it when the move
	 * target is neither the current folder nor its parent.
	 */
	private String moveFolderName = "";
	private EditText filter;
	/**
	 * Backing list of mAdapter. It is changed in place and then notifyDataSetChanged is called, so
	 * the list object must never be replaced.
	 */
	private ArrayList<CamerasFeedItem> camerasFeed = new ArrayList<CamerasFeedItem>();
	private String mode = Mode.MY_CAMERAS;
	/**
	 * Set once a recording's calendar has been opened; setRecordings reads it to choose which pane
	 * a portrait tablet shows.
	 */
	boolean isFragmentSet = false;
	private View root, cameraControls, overlay;
	private FrameLayout wrapper;
	/**
	 * Null when the inflated layout has no grid view, which is why nearly every grid action checks
	 * it first.
	 */
	private CamerasMultiView cameras;

	/**
	 * Values of the mode argument. Every comparison uses equals, so the string content decides the
	 * mode.
	 */
	public interface Mode {
		public final static String RECORDINGS = "recordings";
		public final static String DEMO_CAMERAS = "demoCameras";
		public final static String MY_CAMERAS = "myCameras";
	}

	public static CamerasFragment newInstance(String mode) {
		final CamerasFragment f = new CamerasFragment();

		f.setArguments(getArguments(mode));

		return f;
	}

	/**
	 * Builds the bundle that onCreate reads back under EXTRA_MODE. It is public so a caller can
	 * prepare the arguments without creating the fragment.
	 */
	public static Bundle getArguments(String mode) {
		Bundle args = new Bundle();

		args.putString(EXTRA_MODE, mode);

		return args;
	}

	/**
	 * Copies the grid's camera slots and its layout mode, stored as the enum ordinal, onto the
	 * application. Demo mode writes to its own slot so demo and personal layouts never overwrite
	 * each other.
	 */
	private void saveMultiview() {
		MultiView mv = new MultiView();
		
		mv.setCameras(cameras.getCameras());
		mv.setMode(cameras.getMode().ordinal());
		
		if(mode.equals(Mode.DEMO_CAMERAS))
			getApp().setDemoMultiview(mv);
		else
			getApp().setMultiview(mv);
	}
	
	/**
	 * Reverse of saveMultiview: it loads the layout for the current mode back into the grid, then
	 * runs updateCameraView so a single-cell layout gets its controls again.
	 */
	private void restoreMultiview() {
		if(cameras != null) {
			MultiView mv;
			
			if(mode.equals(Mode.DEMO_CAMERAS))
				mv = getApp().getDemoMultiview();
			else
				mv = getApp().getMultiview();
			
			cameras.setCameras(mv.getCameras());
			cameras.setMode(mv.getMode());
			
			updateCameraView();
		}
	}
	
	/**
	 * Passes a touch seen by the overlay on to the camera view under the point, so that view's own
	 * gesture handling (drag, double tap) still runs. X and Y are window coordinates.
	 */
	private void handleCameraEvents(int X, int Y, MotionEvent event) {
		if(cameras != null) {
			// A negative position means the point lies outside every grid cell.
			final int pos = cameras.getCameraPosition(X, Y);
			
			if(pos >= 0) {
				CamerasFeedItem itemFrom = cameras.getCameras()[pos];
				
				if(itemFrom != null) {
					CameraView cv = cameras.getCameraView((CameraItem)itemFrom);
					
					if(cv != null) {
						// The camera view reads the touch in its own coordinates, as it does when
						// the touch reaches it directly.
						int[] at = new int[2];
						cv.getLocationInWindow(at);
						MotionEvent local = MotionEvent.obtain(event);
						// Subtracting the view's window origin gives view-local coordinates. For
						// example, a touch at (400, 300) over a view whose origin is (350, 200)
						// becomes (50, 100).
						local.setLocation(X - at[0], Y - at[1]);
						cv.onTouchEvent(local);
						// The copy goes back to the pool once it has been used; the original event
						// is left unchanged for the overlay's own handling below.
						local.recycle();
					}
				}
			}
		}
	}
	
	/**
	 * Touch state machine for the overlay. On down it selects the grid camera under the finger and
	 * wires its callbacks, or picks up a list icon as a floating image. On move it drags that
	 * image, scrolls the list near its edges and highlights targets. On up it drops the item on a
	 * folder row or a grid cell. The fields below keep their values between the events of one
	 * gesture.
	 */
	private View.OnTouchListener dragNdrop = new View.OnTouchListener() {
		// itemFrom is the item being dragged. itemTo is the list item found under the finger by
		// the last row hit test made on a move or up event.
		private CamerasFeedItem itemFrom, itemTo;
		private ImageView cameraImage;
		// Makes sure a move to the parent folder is requested only once per gesture; the up event
		// resets it.
		private boolean isMoveToParent = false;
		// Index, among the visible list children, of the row hit by the last getListItem call.
		private int to;
		// A single 128 x 100 pixel params object reused for every floating image. The margins set
		// on it place the image's top-left corner 50 px left of and above the finger.
		private FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(128, 100);
		
		@Override
		public boolean onTouch(View v, final MotionEvent event) {
			View itemView;
			final int [] offset = new int[2];
			final int action = event.getAction();
			
			v.getLocationInWindow(offset);
			
			// Event coordinates are relative to the overlay. Adding its window origin turns them
			// into window coordinates, which the getLocationInWindow hit tests below also use.
			final int X = (int) event.getX() + offset[0];			
			final int Y = (int) event.getY() + offset[1];
			
			handleCameraEvents(X, Y, event);
			
			// Every event first clears all row highlights, so only the current target is
			// highlighted afterwards.
			clearHighlights();
			
			switch(action) {
				case MotionEvent.ACTION_DOWN:
					if(cameras != null) {
						int pos = cameras.getCameraPosition(X, Y);
						
						if(pos >= 0) {
							itemFrom = cameras.getCameras()[pos];
							
							if(itemFrom != null) {
								CameraView cv = cameras.getCameraView((CameraItem)itemFrom);
								
								if(cv != null) {
									View topPanel = cv.getInfoPanel();
									
									if(topPanel != null) {
										View deleteView = topPanel.findViewById(R.id.delete);
										
										if(deleteView != null) {
											int [] deletePos = new int[2];
											deleteView.getLocationInWindow(deletePos);
											
											Rect hitRect = new Rect(deletePos[0], deletePos[1],
												deletePos[0] + deleteView.getWidth(),
												deletePos[1] + deleteView.getHeight());
										
											// A down on the selected camera's delete control
											// returns false, so the overlay does not claim that
											// touch.
											if(hitRect.contains(X, Y))
												return false;
										}
											
									}
									
									// The shared camera controls view is handed to the camera that
									// was just touched.
									cv.setCameraControls(cameraControls);
									
									cv.setDragListener(new CameraView.OnGestureListener() {
										@Override
										public void onDragEnd(MotionEvent event) {
											// Removes the floating image, then maps the drop point
											// into wrapper coordinates. If the point is over a
											// grid cell, the camera is placed there and the layout
											// is saved.
											if(lp != null && cameraImage != null) {
												wrapper.removeView(cameraImage);									

												cameraImage = null;												
											}
									        
											final int [] offset = new int[2];
											final int [] offsetParent = new int[2];											
											cv.getLocationInWindow(offset);
											wrapper.getLocationInWindow(offsetParent);
											
											// The event is local to cv. Adding cv's window origin
											// and subtracting the wrapper's gives a
											// wrapper-relative point; for example, cv at x 500,
											// wrapper at x 100 and event x 20 give X = 420.
											final int X = (int) event.getX() + (offset[0] - offsetParent[0]);			
											final int Y = (int) event.getY() + (offset[1] - offsetParent[1]);
											
											// Only camera items can occupy grid cells.
											if(cameras != null && itemFrom != null &&
													itemFrom.isCameraItem()) {
												final int pos = cameras.getCameraPosition(X, Y);
												
												if(pos >= 0) {
													cameras.addCamera((CameraItem)itemFrom, pos);										
													cameras.updateViews();
													saveMultiview();
												}
											}
										}
										
										@Override
										public void onDrag(MotionEvent event) {
											final int [] offset = new int[2];
											final int [] offsetParent = new int[2];											
											cv.getLocationInWindow(offset);
											wrapper.getLocationInWindow(offsetParent);
											
											final int X = (int) event.getX() + (offset[0] - offsetParent[0]);			
											final int Y = (int) event.getY() + (offset[1] - offsetParent[1]);
											
											// The floating image is created on the first drag
											// callback, from the camera's current bitmap.
											if(cameraImage == null) {
												cameraImage = new ImageView(mContext);
												cameraImage.setImageBitmap(cv.getCameraBitmap());
												wrapper.addView(cameraImage);
											}
									        
											lp.gravity = Gravity.LEFT;
									        lp.setMargins(X - 50, Y - 50, 0, 0);
									        
									        cameraImage.setLayoutParams(lp);
										}
										
										// Opens the camera in the grid, then passes null to the
										// application's stored layout slot for this mode.
										@Override
										public void onDoubleTap() {
											cameras.openCamera(cv.getCamera());
									    	updateCameraView();
									    	
									    	if(mode.equals(Mode.DEMO_CAMERAS))
									    		getApp().setDemoMultiview(null, false);
									    	else
									    		getApp().setMultiview(null, false);
										}
									});
									
									// The click listener given with the selection removes this
									// camera from the grid, hides the controls and saves the new
									// layout.
									cameras.selectCamera(cv, new OnClickListener() {
										@Override
										public void onClick(View v) {
											cameras.removeCamera(cv.getCamera());
											cameraControls.setVisibility(View.INVISIBLE);
											saveMultiview();
										}
									});
								}
							}
						}
					}
					
					// With isActionDown true, only row icons count as hits. A hit sets itemFrom
					// and adds the floating image. Consuming the down event is what Android
					// requires for the rest of the gesture to reach this listener.
					itemView = getListItem(X, Y, offset, true);
					
					if(itemView != null)
						return true;
					
					break;
					
				case MotionEvent.ACTION_MOVE:
					// Dragging, scrolling and moving to the parent happen only while a floating
					// image exists.
					if(lp != null && cameraImage != null) {
			            // offset is the overlay's window origin, so X - offset[0] is back in
			            // overlay coordinates.
			            lp.setMargins(X - offset[0] - 50, Y - offset[1] - 50, 0, 0);
			            cameraImage.setLayoutParams(lp);
			            
			            // Scrolls the list by the amount the image overlaps its bottom edge, over
			            // 500 ms. For example, an image bottom at 820 and a list bottom at 800
			            // scroll down 20 px; the top-edge check below scrolls up the same way,
			            // with a negative delta.
			            int delta = cameraImage.getBottom() - mList.getBottom();
			            
			            if(delta > 0)
			            	mList.smoothScrollBy(delta, 500);
			            
			            delta = cameraImage.getTop() - mList.getTop();
			            
			            if(delta < 0)
			            	mList.smoothScrollBy(delta, 500);
			            
			            // With isActionDown false, whole rows are hit tested, and a hit updates
			            // itemTo and to.
			            itemView = getListItem(X, Y, offset, false);
			            
			            if(null != itemView) {
			            	int max = mList.getChildCount();		            	
			            	
			            	// Clears every visible row, then paints the target row `to` in the
			            	// pressed color.
			            	for(int i = 0; i < max; ++i) {
			            		mList.getChildAt(i).setBackgroundColor(Color.TRANSPARENT); 	
			            		
			            		if(i == to)
			            			mList.getChildAt(to).setBackgroundColor(getResources().getColor(R.color.color_list_presed));
			            	}
			            }
			            
			            // Only inside a subfolder, pushing the image's left edge more than 25 px
			            // past the overlay's left edge asks to move the dragged item to parentId.
			            // For example, a finger at overlay x 20 gives 20 - 50 = -30 < -25, which
			            // triggers the move.
			            if(!getApp().folderId.equals("0")) {
				            if(((X - offset[0] - 50) < -25) && !isMoveToParent) {
				            	isMoveToParent = true;
				            	
								if(itemFrom.isCameraItem())
									moveCamera((CameraItem)itemFrom, parentId);
								else if(itemFrom.isFolderItem())
									moveFolder((FolderItem)itemFrom, parentId);
								
								if(lp != null && cameraImage != null) {
									wrapper.removeView(cameraImage);									

									cameraImage = null;												
								}
				            }
			            }
					}
		            
		            // Highlights the grid cell under the finger on every move.
		            if(cameras != null)
		            	cameras.highlightCell(cameras.getCameraPosition(X, Y));
		            
		            break;
		            
				case MotionEvent.ACTION_UP:
					// cameraImage may already be null here; any failure to remove it is only
					// logged.
					try {
			            wrapper.removeView(cameraImage);									

			            cameraImage = null;												
					}catch(Exception ex) { Log.e("Can't clear camera preview thumb image", ex); }
					
					// The move to the parent was already requested during the move events, so the
					// up only ends the gesture.
					if(isMoveToParent) {
						isMoveToParent = false;
						
						return true;
					} else
						clearHighlights();
					
					itemView = getListItem(X, Y, offset, false);
					
					// Dropping on a visible folder row moves the dragged camera or folder into it.
					// A folder dropped on itself is skipped. The target's name is kept for the
					// confirmation text.
					if(itemView != null && mList.indexOfChild(itemView) >= 0 && itemTo.isFolderItem()) {
						moveFolderName = itemTo.getName();
						
						if(itemFrom.isCameraItem()) {
							moveCamera((CameraItem)itemFrom, itemTo.getID());
							return true;
						} else if(itemFrom.isFolderItem() && !itemFrom.getID().equals(itemTo.getID())) {
							moveFolder((FolderItem)itemFrom, itemTo.getID());
							return true;
						}
					}
					
					// -1 clears the grid cell highlight.
					if(cameras != null)
		            	cameras.highlightCell(-1);
					
					// Otherwise, a dragged camera released over a grid cell is put there, saved
					// and selected. Its remove listener later removes whatever camera occupies
					// that cell at click time.
					if(cameras != null && itemFrom != null && itemFrom.isCameraItem()) {
						final int pos = cameras.getCameraPosition(X, Y);
						
						if(pos >= 0) {
							cameras.addCamera((CameraItem)itemFrom, pos);										
							cameras.updateViews();
							saveMultiview();
							
							CameraView cv = cameras.getCameraView(cameras.getCameras()[pos]);
							
							if(cv != null) {
								cv.setCameraControls(cameraControls);
								
								cameras.selectCamera(cv, new OnClickListener() {
									@Override
									public void onClick(View v) {
										cameras.removeCamera(cameras.getCameras()[pos]);
										saveMultiview();
									}
								});
							}
						}
					}
					
					// The up event is always consumed once it reaches this point.
					return true;
			}
			
			return false;
		}
		
		// Resets the background of every visible row to transparent.
		private void clearHighlights() {			
			int max = mList.getChildCount();
            
            for(int i = 0; i < max; ++i) {
            	mList.getChildAt(i).setBackgroundColor(Color.TRANSPARENT); 
            }			
		}
		
		// Hit tests only the visible rows, so the adapter position is getFirstVisiblePosition() +
		// i. For example, with the first visible position at 12 and a hit on child 3, adapter item
		// 15 is chosen. On down, only the row's icon counts as a hit, and that hit starts the
		// floating image.
		private View getListItem(int X, int Y, int [] offset, boolean isActionDown) {
			int [] iconPos = new int[2];
			int max = mList.getChildCount();
			Rect hitRect = new Rect();
			
			for(int i = 0; i < max; ++i) {
				View listItem = mList.getChildAt(i);
				
				if(listItem == null)
					continue;
				
				ImageView icon = (ImageView)listItem.findViewById(R.id.icon);
				
				// On down a row without an icon is skipped; on other events the whole row counts.
				View touchView = isActionDown ? icon : listItem;
				
				if(touchView == null)
					continue;
				
				touchView.getLocationInWindow(iconPos);
				
				hitRect.set(iconPos[0], iconPos[1], iconPos[0] + touchView.getWidth(),
					iconPos[1] + touchView.getHeight());
				
				if(hitRect.contains(X, Y)) {
					if(isActionDown) {
						itemFrom = mAdapter.getItem(mList.getFirstVisiblePosition() + i);
						
						cameraImage = new ImageView(mContext);
						cameraImage.setImageDrawable(icon.getDrawable());
						
				        lp.gravity = Gravity.LEFT;
				        lp.setMargins(X - offset[0] - 50, Y - offset[1] - 50, 0, 0);
				        
				        cameraImage.setLayoutParams(lp);
				        
				        wrapper.addView(cameraImage);
					} else
						itemTo = mAdapter.getItem(mList.getFirstVisiblePosition() + i);
					
					to = i;
					
					return listItem;
				}
			}
			
			return null;
		}
	};
	
	/**
	 * Reads the mode, picks the root folder name and decides whether the adapter should refresh
	 * snapshots.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = getActivity();
		mode = getArguments().getString(EXTRA_MODE);
		folderName = getString(R.string.root_folder);
		
		boolean started = false;
		
		// The refresh timestamp lives on the application, so it is shared by every instance.
		// Snapshots refresh on the very first creation (timestamp 0) or when more than 15 minutes
		// have passed since the last refresh.
		if(getApp().timeUpdateGetCameraTreeSnapShots == 0) {
			started = true;
			getApp().timeUpdateGetCameraTreeSnapShots = System.currentTimeMillis();
		} else if(System.currentTimeMillis() - getApp().timeUpdateGetCameraTreeSnapShots > REFRESH_LIST_CAMERAS_SNAP_SHOTS_TIME_OUT) {
			started = true;
			getApp().timeUpdateGetCameraTreeSnapShots = System.currentTimeMillis();
		}		
		
		mAdapter = new CamerasAdapter(this, camerasFeed, started);
		
		// The Add menu appears only in my-cameras mode.
		setHasOptionsMenu(mode.equals(Mode.MY_CAMERAS));
		
		// Records the starting orientation so the onConfigurationChanged call made from
		// onCreateView does not count as a rotation.
		previousOrientation = getResources().getConfiguration().orientation;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Recordings on a tablet use their own two-pane layout; every other case uses the cameras
		// layout.
		if(mode.equals(Mode.RECORDINGS) && isTabletDevice())
			root = inflater.inflate(R.layout.recordings, container, false);
		else
			root = inflater.inflate(R.layout.cameras, container, false);
		
		// cameras and the button panel may be missing from the layout, and both are checked before
		// use.
		cameras = (CamerasMultiView)root.findViewById(R.id.cameras);
		overlay = root.findViewById(R.id.overlay);
		wrapper = (FrameLayout)root.findViewById(R.id.wrapper);
		
		View gridControls = root.findViewById(R.id.gridControls);
		
		cameraControls = root.findViewById(R.id.cameraControls);
		
		if(gridControls != null) {
			// Demo mode hides the favorites button instead of wiring it.
			if(!mode.equals(Mode.DEMO_CAMERAS))
				gridControls.findViewById(R.id.favoritesBtn).setOnClickListener(this);
			else
				gridControls.findViewById(R.id.favoritesBtn).setVisibility(View.GONE);
			
			gridControls.findViewById(R.id.fullscreen).setOnClickListener(this);
			gridControls.findViewById(R.id.button1).setOnClickListener(this);
			gridControls.findViewById(R.id.button2).setOnClickListener(this);
			gridControls.findViewById(R.id.button3).setOnClickListener(this);
		}
		
		// Must run after cameraControls is found, because updateCameraView hands that view to the
		// selected camera.
		restoreMultiview();
		
		overlay.setOnTouchListener(dragNdrop);
		
		filter = (EditText)root.findViewById(R.id.filter);
		mList = (ListView)root.findViewById(R.id.listView);
		mList.setAdapter(mAdapter);
		// A tap opens a folder, shows a recording's calendar in recordings mode, or otherwise
		// opens the camera.
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
            	try {
					final CamerasFeedItem listItem = (CamerasFeedItem) a.getItemAtPosition(position);
					
										
					if (listItem.isCameraItem()) {
						if(mode.equals(Mode.RECORDINGS)) {							
							if(isTabletDevice() && root.findViewById(R.id.hint) != null) { //hide right panel's hint message
								root.findViewById(R.id.hint).setVisibility(View.GONE);
							}
							
							// On a phone the calendar replaces the tab content and goes on the
							// back stack; on a tablet it fills the right pane without a back stack
							// entry.
							int container = !isTabletDevice() ? R.id.realtabcontent : R.id.camerasWrapper;
							boolean backstack = !isTabletDevice() ? true : false;
							
							// Setting the flag before setRecordings makes a portrait tablet switch
							// from the list pane to the calendar pane.
							isFragmentSet = true;
							setRecordings(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
							
							// Cameras with an LSU item also pass the LSU that contains the current
							// folder.
							if(((CameraItem)listItem).getLsuItem() != null)
								startFragment(CalendarFragment.newInstance((CameraItem)listItem, getLsu(getApp().folderId)), container, backstack);
							else
								startFragment(CalendarFragment.newInstance((CameraItem)listItem, null), container, backstack);
						}
						else {
							openCamera((CameraItem)listItem, false);			            
						}					
					} else if (listItem.isFolderItem()) {
						openFolder((FolderItem)listItem);
					}
            	} catch(Exception ex) {}
            }
        });
		
		// Recordings mode has no long-press menu.
		if(!mode.equals(Mode.RECORDINGS)) {		
			mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> a, View v, int position,
						long id) {
					try {
						final CamerasFeedItem listItem = (CamerasFeedItem) a.getItemAtPosition(position);
						
						// Demo cameras get no long-press menu. For cameras the menu indexes mean 0
						// open, 1 delete, 2 edit.
						if (listItem.isCameraItem() && !listItem.isDemoCameraItem()) {
							new AlertDialog.Builder(mContext)
								.setTitle(listItem.getName())
								.setItems(R.array.camera_options,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											switch (which) {
												case 0:
													openCamera((CameraItem) listItem, false);                  			
													break;
				                        
												case 1:
													deleteCamera((CameraItem) listItem);                  			                        			
													break;
				                        
												case 2:
													editCamera((CameraItem) listItem);                  			                        			
													break;
											}
										}
									})
								.create().show();
						} else if (listItem.isFolderItem()) {
							// Folders reuse the same option array: 0 opens, 1 deletes and 2
							// renames through AddFolderDialog.
							new AlertDialog.Builder(mContext)
								.setTitle(listItem.getName())
								.setItems(R.array.camera_options,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {                				
											switch (which) {
												case 0:
													openFolder((FolderItem) listItem);
													break;
				                        
												case 1:
													deleteFolder((FolderItem) listItem);                  			                        			
													break;
				                        
												case 2:
													new AddFolderDialog(mContext,
														(FolderItem) listItem)
															.setOnAddButtonPressedListener(
																new AddFolderDialog.OnAddButtonPressedListener() {
																	@Override
																	public void onFolderAddRequest(String text) {
																		editFolder((FolderItem) listItem, text);
																	}
																})
															.show();
													break;
											}
										}
									})
								.create().show();
						}					
					}catch(Exception ex) {}
					
					return false;
				}
			});
		}
		
		// Demo mode has no search box.
		if(mode.equals(Mode.DEMO_CAMERAS))
			filter.setVisibility(View.GONE);
		else
			filter.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// Empty text goes back to the current folder's contents through fillData. Any
					// other text shows a flat, tree-wide search over the personal camera list.
					if(s.length() == 0) {
						fillData(getApp().getCameras());
					} else {
						camerasFeed.clear();
						
						camerasFeed.addAll(filterCameras(getApp().getCameras(), s.toString()));
						
						mAdapter.notifyDataSetChanged();
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

		// Applies the current configuration once, so the panes are laid out correctly from the
		// start.
		onConfigurationChanged(getResources().getConfiguration());

		return root;
	}
	
	/**
	 * Starts as undefined and is set to the real orientation in onCreate.
	 */
	private int previousOrientation = Configuration.ORIENTATION_UNDEFINED;
	
	/**
	 * Lays out the panes for the orientation, shows the action bar again, and moves focus away
	 * from the search box while hiding the keyboard.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		View camerasWrapper = root.findViewById(R.id.camerasWrapper);
		
		boolean orientationPortrait = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
		// previousOrientation is updated right away, so only a real rotation counts as a change.
		boolean orientationChanged = newConfig.orientation != previousOrientation;
		
		previousOrientation = newConfig.orientation;
		
		if (camerasWrapper != null) {
			if(mode.equals(Mode.RECORDINGS))
				setRecordings(orientationPortrait);
			else {
				// Outside recordings mode the grid pane shows only in landscape, and fullscreen is
				// reset to its normal state.
				camerasWrapper.setVisibility(orientationPortrait ? View.GONE : View.VISIBLE);
				
				root.findViewById(R.id.fullscreen).setBackgroundResource(R.drawable.multiview_fullscreen);

				if(cameras != null) {
					getActivity().getActionBar().show();
					root.findViewById(R.id.listWrapper).setVisibility(View.VISIBLE);
					
					// Rotating into portrait while the grid shows one camera opens that camera
					// full screen, since the grid is hidden in portrait.
					if(orientationChanged && orientationPortrait && 
							cameras.getMode().equals(CamerasMultiView.Mode.SINGLE)) {
						CameraItem camera = cameras.getCameras()[0];
						
						if(camera != null)
							openCamera(cameras.getCameras()[0], true);
					}
				}
			}
		}

		if(root.findViewById(R.id.wrapper) != null)
			root.findViewById(R.id.wrapper).requestFocus();
		
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		
		imm.hideSoftInputFromWindow(filter.getWindowToken(), 0);
	}
	
	/**
	 * Applies only on a tablet whose action bar is showing. In landscape both panes show; in
	 * portrait isFragmentSet picks the calendar pane or the list.
	 */
	private void setRecordings(boolean orientationPortrait) {
		if(isTabletDevice() && getActivity().getActionBar().isShowing()) {
			View listWrapper = root.findViewById(R.id.listWrapper);
			View camerasWrapper = root.findViewById(R.id.camerasWrapper);
			
			if(!orientationPortrait) {
				listWrapper.setVisibility(View.VISIBLE);
				camerasWrapper.setVisibility(View.VISIBLE);
			}
			else {						
				listWrapper.setVisibility(isFragmentSet ? View.GONE : View.VISIBLE); 
				camerasWrapper.setVisibility(isFragmentSet ? View.VISIBLE : View.GONE); 
			}
		}
	}
	
	/**
	 * Case-insensitive substring match on camera names. It recurses into folders through
	 * CamerasFeedItem.parse and returns one flat list of cameras, never folders. For example,
	 * "door" matches "Front Door" inside any subfolder. An empty filter returns an empty list.
	 */
	private ArrayList<CameraItem> filterCameras(final ArrayList<CamerasFeedItem> cameraFeedItems, final String filter) {
		ArrayList<CameraItem> items = new ArrayList<CameraItem>();
		
		if(!filter.equals("")) {
			for(CamerasFeedItem item: cameraFeedItems) {
				if(item.isCameraItem() && item.getName().toLowerCase().contains(filter.toLowerCase()))
					items.add((CameraItem)item);
				else if(item.isFolderItem())
					items.addAll(filterCameras(CamerasFeedItem.parse(item), filter));
			}
	
			return items;
		}
		
		return items;
	}

	/**
	 * If not full screen and a grid exists, the camera goes into the grid and the layout is saved.
	 * A CameraFragment starts when full screen is asked for or the device is in portrait.
	 */
	private void openCamera(CameraItem camera, boolean fullscreen) {
	    if(!fullscreen && cameras != null) {
	    	cameras.openCamera(camera);
	    	updateCameraView();
	    	saveMultiview();
	    }
	    
	    if(fullscreen || (!fullscreen && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT))
	    	startFragment(CameraFragment.newInstance(camera));
	}
	
	/**
	 * After confirmation, sends the session keys plus camera_id, with the camera's LSU item. On
	 * success it removes the camera from the visible list by id and asks for a fresh feed.
	 */
	private void deleteCamera(final CameraItem camera) {
		new AlertDialog.Builder(mContext).setTitle(R.string.camera_delete)
				.setMessage(getString(R.string.are_you_sure_you_want_to_delete, camera.getName()))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
						HashMap<String, String> params = new HashMap<String, String>(
								getApp().getUserSessionKeys());
						
						params.put("camera_id", camera.getID());
						
						new ServerCall(mContext, "api/camera/", "deleteCamera", params, getString(R.string.pd_loading), camera.getLsuItem())
								.setOnCompleteListener(new ServerCall.OnCompleteListener() {
									@Override
									public void onComplete(RestResponse response,
											ResponseObject parsedResponse) {
										if (parsedResponse.isOK()) {
											{                                    
												// Finds the list index of the deleted camera by
												// comparing ids.
												int cnt = 0;                                
												
												for(CamerasFeedItem item: camerasFeed) {
													if(item.getID().equals(camera.getID()))
														break;
													
													cnt++;
												}
												
												camerasFeed.remove(cnt);                     
												mAdapter.notifyDataSetChanged();										
				                                
												// Resets the service's refresh time before starting
												// the service again.
												CamerasService.setTimeRefreshCamListDefaultValue();
												// false skips re-reading the application cache,
												// since the visible list has already been patched.
												getCamerasFeed(false);										
											}                                
										}
									}
								}).execute();
				    	
				    }
				})
				.setNegativeButton(R.string.cancel, null).create().show();
	}
	
	private void editCamera(final CameraItem camera) {
		Log.e("lsu: " + camera.getLsuItem());
		startFragment(AddCameraFragment.newInstance(getApp().folderId, camera, camera.getLsuItem()));
	}

	/**
	 * Checks the name first: at least 2 characters, using only ASCII letters, digits, underscore,
	 * hyphen, space, ampersand or any Unicode letter. For example, "Back yard" passes and "Lab#2"
	 * fails. Then it asks the server to create the folder under the current folder.
	 */
	private void addFolder(final String foldername) {
		if (foldername.length() < 2)
			new SimpleDialog(getString(R.string.error), getString(R.string.folder_name_validation))
					.show(mContext);
		else if (!Pattern.matches("[a-zA-Z0-9_\\- \\&\\p{L}]*", foldername))
			new SimpleDialog(getString(R.string.error),
			getString(R.string.folder_name_contains_illegal_characters))
					.show(mContext);
		else {
			final HashMap<String, String> keyValues = new HashMap<String, String>(
					getApp().getUserSessionKeys());

			keyValues.put("name", foldername);
			keyValues.put("parent_id", getApp().folderId);
			
			new ServerCall(mContext, "api/camera/", "addFolder", keyValues,
						getString(R.string.pd_adding_folder))
					.setOnCompleteListener(new ServerCall.OnCompleteListener() {
						@Override
						public void onComplete(RestResponse response,
								ResponseObject parsedResponse) {
							// Success is judged by a FolderId in the reply, not by isOK.
							String fId = parsedResponse.getXmlObject().getValue("FolderId");						    
						    
							if (fId != null) {						    	
								// Builds a local Folder element with the new id and name, so the
								// folder shows before the server feed returns.
								XMLObject folderXML = new XMLObject("Folder");							
								FolderItem newFolder = new FolderItem(folderXML);
								
								XMLObject newFolderId = new XMLObject("FolderId");
								newFolderId.set(fId);
								
								XMLObject newFolderName = new XMLObject("Name");
								newFolderName.set(foldername);
								
								newFolder.add(newFolderId);
								newFolder.add(newFolderName);
								
								camerasFeed.add(newFolder);
								// Keeps folders ahead of cameras and in name order.
								Collections.sort(camerasFeed, feedSort);							
				                       
				                mAdapter.notifyDataSetChanged();
				                
				                // Inserts the folder into the application's cached tree under the
				                // current folder as well.
				                addItem(newFolder, null, getApp().folderId);	
				                
				                getApp().setCameras(getApp().getCameras());
				                
				                getCamerasFeed(true);
							}
						}
					}).execute();
		}
	}
	
	/**
	 * Inserts newItem into the folder whose id is folderId, then sorts that folder. A null folder
	 * starts the search at the application's top-level list, and folderId "0" appends to that list
	 * itself. Nested folders are searched recursively.
	 */
	private void addItem(CamerasFeedItem newItem, XMLObject folder, String folderId) {		
		if(folder != null) {
			for(XMLObject item: folder) {
				if(item.getTag().equals("Folder")) {				            			    	
					if(item.getValue("FolderId", "").equals(folderId)) {
						item.add(newItem);						
						
						Collections.sort(item, feedSort);
						
						return;
					} else
						addItem(newItem, item, folderId);
				}
			}
		} else {
			ArrayList<CamerasFeedItem> items = getApp().getCameras();
			
			// The application's list is changed in place.
			if(!folderId.equals("0")) {
				for(CamerasFeedItem item: items) {
					if(item.isFolderItem()) {
						if(item.getID().equals(folderId)) {
							item.add(newItem);
							Collections.sort(item, feedSort);
							
							return;
						} else 
							addItem(newItem, item, folderId);
					}
				}
			} else {
				items.add(newItem);
				Collections.sort(items, feedSort);
			}
		}
	}
	
	/**
	 * After confirmation, sends folder_id and the current folder as parent_id. On success the
	 * folder is removed from the visible list by id and a fresh feed is requested.
	 */
	private void deleteFolder(final FolderItem folder) {
		new AlertDialog.Builder(mContext).setTitle(R.string.delete_folder)
				.setMessage(getString(R.string.are_you_sure_you_want_to_delete, folder.getName()))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
						HashMap<String, String> params = new HashMap<String, String>(
								getApp().getUserSessionKeys());
						
						params.put("folder_id", folder.getID());
						params.put("parent_id", getApp().folderId);
						
						new ServerCall(mContext, "api/camera/", "deleteFolder", params,
								getString(R.string.pd_loading))
								.setOnCompleteListener(new ServerCall.OnCompleteListener() {
									@Override
									public void onComplete(RestResponse response,
											ResponseObject parsedResponse) {
										if (parsedResponse.isOK()) {
											{                                    
												int cnt = 0;                                
												
												for(CamerasFeedItem item: camerasFeed) {
													if(item.getID().equals(folder.getID()))
														break;
													
													cnt++;
												}
												
												camerasFeed.remove(cnt);                     
												mAdapter.notifyDataSetChanged();										
				                                
				                                CamerasService.setTimeRefreshCamListDefaultValue();
				                                getCamerasFeed(false);
											}                                
										}
									}
								}).execute();
				    	
				    }
				})
				.setNegativeButton(R.string.cancel, null).create().show();
	}
	
	/**
	 * Unlike addFolder, only the character pattern is checked here. On success the local item's
	 * Name is rewritten and the list is re-sorted, then a fresh feed is requested.
	 */
	private void editFolder(final FolderItem folder, final String foldername) {
		if (!Pattern.matches("[a-zA-Z0-9_\\- \\&\\p{L}]*", foldername))
			new SimpleDialog(getString(R.string.error),
			getString(R.string.folder_name_contains_illegal_characters))
					.show(mContext);
		else {
			final HashMap<String, String> keyValues = new HashMap<String, String>(
					getApp().getUserSessionKeys());

			keyValues.put("name", foldername);
			keyValues.put("folder_id", folder.getID());
			keyValues.put("parent_id", getApp().folderId);
			
			new ServerCall(mContext, "api/camera/", "updateFolder", keyValues,
						getString(R.string.pd_loading))
					.setOnCompleteListener(new ServerCall.OnCompleteListener() {
						@Override
						public void onComplete(RestResponse response,
								ResponseObject parsedResponse) {
							if (parsedResponse.isOK()) {
								for(CamerasFeedItem item: camerasFeed) {
									if(item.getID().equals(folder.getID())) {
										// Renames the element in place; the new name decides its
										// position in the following sort.
										item.get("Name").set(foldername);
																				
										Collections.sort(camerasFeed, feedSort);							
						                       
						                mAdapter.notifyDataSetChanged();	
						                
						                break;
									}
								}
								
								getCamerasFeed(false);								
				            }
						}
					}).execute();
		}
	}
	
	/**
	 * Chooses the display name for a move prompt: the current folder, its parent, or else the last
	 * drop target.
	 */
	private String getFolderName(String folder_id) {
		String name;
		
		if(folder_id.equals(getApp().folderId))
			name = folderName;
		else if(folder_id.equals(parentId))
			name = parentFolderName;
		else
			name = moveFolderName;
		
		return name;
	}
	
	/**
	 * A camera may only move between places with the same LSU status. A camera with no LSU cannot
	 * enter a folder under an LSU, and an LSU camera cannot leave LSU folders; either case shows
	 * an error instead of the prompt.
	 */
	private void moveCamera(final CameraItem camera, final String folder_id) {
		if(((!camera.isLSU() && getLsu(folder_id) != null) || (camera.isLSU() && getLsu(folder_id) == null))) {
			new SimpleDialog(getString(R.string.error), getString(R.string.lsu_moving_not_allowed)).show(mContext);
		} else {
			new AlertDialog.Builder(mContext)
				.setTitle(R.string.move_camera)
				.setMessage(getString(R.string.are_you_sure_you_want_to_move, camera.getName(), getFolderName(folder_id)))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				    @Override
					public void onClick(DialogInterface dialog, int which) {
						final HashMap<String, String> keyValues = new HashMap<String, String>(
								getApp().getUserSessionKeys());
						
						keyValues.put("camera_id", camera.getID());
						keyValues.put("folder_id", folder_id);
						
						// On success the camera leaves the visible list, is added under the target
						// folder in the application's tree, and a fresh feed is requested.
						new ServerCall(mContext, "api/camera/", "moveCamera", keyValues,
								getString(R.string.pd_moving_camera), camera.getLsuItem())
								.setOnCompleteListener(new ServerCall.OnCompleteListener() {
									@Override
									public void onComplete(RestResponse response,
											ResponseObject parsedResponse) {
										if (parsedResponse.isOK()) {
											int cnt = 0;                                
											
											for(CamerasFeedItem item: camerasFeed) {
												if(item.getID().equals(camera.getID()))
													break;
												
												cnt++;
											}
											
											camerasFeed.remove(cnt);                     
											mAdapter.notifyDataSetChanged();
											
											addItem(camera, null, folder_id);
											
											CamerasService.setTimeRefreshCamListDefaultValue();
											getCamerasFeed(false);
										}
									}
								}).execute();
				    }
				})
				.setNegativeButton(R.string.cancel, null)
				.create()
				.show();
		}
	}
	
	private void moveFolder(final FolderItem folder, final String parent_id) {
		// Same LSU rule as moveCamera: the folder and its new parent must both lie under an LSU,
		// or neither may.
		if(((getLsu(parent_id) != null && getLsu(folder.getID()) == null) || (getLsu(parent_id) == null && getLsu(folder.getID()) != null))) {
			new SimpleDialog(getString(R.string.error), getString(R.string.lsu_moving_not_allowed)).show(mContext);
		} else {
			new AlertDialog.Builder(mContext)
				.setTitle(R.string.move_folder)
				.setMessage(getString(R.string.are_you_sure_you_want_to_move, folder.getName(), getFolderName(parent_id)))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				    @Override
					public void onClick(DialogInterface dialog, int which) {
						final HashMap<String, String> keyValues = new HashMap<String, String>(
								getApp().getUserSessionKeys());
						
						// A move is sent as updateFolder with the unchanged name and the new
						// parent_id.
						keyValues.put("folder_id", folder.getID());
						keyValues.put("name", folder.getName());
						keyValues.put("parent_id", parent_id);
						
						new ServerCall(mContext, "api/camera/", "updateFolder", keyValues,
									getString(R.string.pd_moving_folder))
								.setOnCompleteListener(new ServerCall.OnCompleteListener() {
									@Override
									public void onComplete(RestResponse response,
											ResponseObject parsedResponse) {
										if (parsedResponse.isOK()) {
											int cnt = 0;                                
											
											for(CamerasFeedItem item: camerasFeed) {
												if(item.getID().equals(folder.getID()))
													break;
												
												cnt++;
											}
											
											camerasFeed.remove(cnt);                     
											mAdapter.notifyDataSetChanged();
											
											addItem(folder, null, parent_id);
											
											CamerasService.setTimeRefreshCamListDefaultValue();
											getCamerasFeed(false);
										}
									}
								}).execute();
				    	
				    }
				})
				.setNegativeButton(R.string.cancel, null).create().show();
		}	
	}
	
	/**
	 * Sets the application-wide current folder. The name shows the root string until fillData's
	 * getFolder finds the real one.
	 */
	private void openFolder(FolderItem folder) {
		getApp().folderId = folder.getID();
		folderName = getString(R.string.root_folder);
		getCamerasFeed(true);
	}

	/**
	 * Installs the back handler, registers for service broadcasts, shows cached data, starts the
	 * service and starts the snapshot timer. onPause undoes each of these.
	 */
	@Override
	public void onResume() {
		super.onResume();

		((FragmentTabs)mContext).setBackpressedListener(new OnFragmetBackPress() {
			@Override
			public boolean onBackPressed() {
				boolean result =true;
				
				// Recordings mode with one back stack entry and a hint view. Portrait with the
				// list hidden brings the list back; inside a subfolder it goes up a level;
				// otherwise it pops everything up to and including the first entry and returns
				// false.
				if(mode.equals(Mode.RECORDINGS) && getFragmentManager().getBackStackEntryCount() == 1 &&  root.findViewById(R.id.hint) != null) {
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && root.findViewById(R.id.listWrapper).getVisibility() != View.VISIBLE) {
						root.findViewById(R.id.camerasWrapper).setVisibility(View.GONE);
						root.findViewById(R.id.listWrapper).setVisibility(View.VISIBLE);
					} else if(!getApp().folderId.equals("0")) {
						getApp().folderId = parentId;
						folderName = parentFolderName;
						
						getCamerasFeed(true);
					} else {
						getFragmentManager().popBackStack(getFragmentManager().getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
						
						result = false;
					}
					
					
				} else if(isTabletDevice() && !getActivity().getActionBar().isShowing()) {
					// On a tablet in grid fullscreen, back first leaves fullscreen; in landscape
					// the list pane returns.
					getActivity().getActionBar().show();
					
					if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
						root.findViewById(R.id.listWrapper).setVisibility(View.VISIBLE);
					
					root.findViewById(R.id.fullscreen).setBackgroundResource(R.drawable.multiview_fullscreen);

				} else if(getApp().folderId.equals("0")) {
					result = false;				
				} else if(getFragmentManager().getBackStackEntryCount() == 0) {
					getApp().folderId = parentId;
					folderName = parentFolderName;
					
					getCamerasFeed(true);
				} else if(getFragmentManager().getBackStackEntryCount() > 0) {
					result = false;
				}
				
				return result;
			}
		});

		IntentFilter filter = new IntentFilter();
		
		// Listens for the service's broadcast for this mode and for its error broadcast.
		filter.addAction(mode.equals(Mode.DEMO_CAMERAS) ? 
			"com.valberia.android.utilities.CamerasService.DEMO_CAMERAS" : "com.valberia.android.utilities.CamerasService.MY_CAMERAS");
		
		filter.addAction("com.valberia.android.utilities.CamerasService.ERROR");
		
		mContext.registerReceiver(camerasReceiver, filter);

		// start calling server
		getCamerasFeed(true);
		
		//start cameras snapshot updater
		stopSnapshotUpdater();
		// First fires after 5 seconds, then every 15 minutes. TimerTask runs on a timer thread, so
		// it posts to a Handler built here on the main thread, and notifyDataSetChanged runs on
		// the UI thread.
		snapshotUpdater = new Timer();			
		snapshotUpdater.scheduleAtFixedRate(new TimerTask() {
			private Handler update = new Handler() {
				public void dispatchMessage(Message msg) {
					super.dispatchMessage(msg);							
					
					mAdapter.notifyDataSetChanged();					
				}
			};				
			
			@Override
			public void run() {
				update.sendEmptyMessage(0);
			}
        }, 1000 * 5, REFRESH_LIST_CAMERAS_SNAP_SHOTS_TIME_OUT); // 15 min
	}
	
	/**
	 * Exceptions from dismissing the dialog are ignored.
	 */
	private void stopPD() {
		try {
			if (PD != null) {
				PD.dismiss();
				PD = null;
			}
		} catch(Exception ex) {}
	}
	
	private void stopSnapshotUpdater() {
		if(snapshotUpdater != null) {
			snapshotUpdater.cancel();
			snapshotUpdater = null;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		stopSnapshotUpdater();
		// The loading dialog goes with the screen; getCamerasFeed shows it again on resume.
		stopPD();
		
		((FragmentTabs)mContext).setBackpressedListener(null);
		
		// Leaving while the grid is in fullscreen restores the action bar and list.
		if(cameras != null) {
			getActivity().getActionBar().show();
			root.findViewById(R.id.listWrapper).setVisibility(View.VISIBLE);
		}

		// unregisterReceiver throws if the receiver is not registered, so errors here are ignored.
		try {
			if(camerasReceiver != null)
				mContext.unregisterReceiver(camerasReceiver);
		} catch(Exception ex) {}
	}

	/**
	 * With loadCache, a background thread reads the application's cached list for this mode. The
	 * Handler, created on the calling thread, then runs fillData there.
	 */
	private void getCamerasFeed(boolean loadCache) {
		if (loadCache) {
			new Thread(new Runnable() {
				private ArrayList<CamerasFeedItem> items;
	            private Handler update = new Handler() {
					public void dispatchMessage(Message msg) {
						super.dispatchMessage(msg);							
						
						fillData(items);
					}
				};
				
				@Override
				public void run() {
					if(mode.equals(Mode.DEMO_CAMERAS))
						items = getApp().getDemoCameras();
					else
						items = getApp().getCameras();
										
					update.sendEmptyMessage(0);
				}
			}).start();
		}

		// The loading dialog is shown only while the list is still empty, and the user can cancel
		// it.
		if(camerasFeed.size() == 0) {
			stopPD();
			PD = ProgressDialog.show(mContext, null, getString(R.string.pd_loading),
					true, true);
		}

		// The service is always started, with the mode in the intent.
		mContext.startService(new Intent(mContext, CamerasService.class).putExtra("mode", mode));
	}

	/**
	 * An error dismisses the loading dialog and shows the service's message. A data broadcast
	 * refills the list from the application's list for this mode.
	 */
	private BroadcastReceiver camerasReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String ACTION = intent.getAction();

			if (ACTION.equals("com.valberia.android.utilities.CamerasService.ERROR")) {
				stopPD();
								
				new SimpleDialog(mContext.getString(R.string.error),
						intent.getStringExtra("com.valberia.android.utilities.CamerasService.ERROR")).show(mContext);
			} else if(ACTION.equals("com.valberia.android.utilities.CamerasService.MY_CAMERAS") || 
					ACTION.equals("com.valberia.android.utilities.CamerasService.DEMO_CAMERAS")) {
				if(mode.equals(Mode.DEMO_CAMERAS))
					fillData(getApp().getDemoCameras());
				else
					fillData(getApp().getCameras());
				
				stopPD();
			}
		}
	};
	
	/**
	 * Folders sort before cameras; items of the same kind sort by Name with case-sensitive
	 * compareTo, and a missing name counts as "". For example, a folder "Garage" comes before a
	 * camera "Attic", and camera "Zoo" comes before "apple" because uppercase sorts first.
	 */
	private Comparator<XMLObject> feedSort = new Comparator<XMLObject>() {
		@Override
		public int compare(XMLObject lhs, XMLObject rhs) {			
			if(lhs.getTag().equals("Camera") && rhs.getTag().equals("Folder"))
				return 1;
			else if(rhs.getTag().equals("Camera") && lhs.getTag().equals("Folder"))
				return -1;						
			else				
				return  lhs.getValue("Name", "").compareTo(rhs.getValue("Name", ""));
		}
	};

	/**
	 * Shows the contents of the current folder, or search results while the search box has text,
	 * then opens a camera waiting from a push message.
	 */
	private void fillData(final ArrayList<CamerasFeedItem> data) {
		if (data != null) {
			try {				
				// Copied, so clearing or narrowing items leaves the caller's list untouched.
				ArrayList<CamerasFeedItem> items = new ArrayList<CamerasFeedItem>(data);
				
				if (!getApp().folderId.equals("0")) {
					// Reset to the top level before getFolder, which only overwrites parentId
					// while it is still "0".
					parentId = "0";
					parentFolderName = getString(R.string.root_folder);
					FolderItem folder = getFolder(getApp().folderId, data);
					// If the folder is not found, the top-level list stays in place.
					if(folder != null) {
						items.clear();
						items.addAll(CamerasFeedItem.parse(folder));
					}
				}
								
				camerasFeed.clear();
				
				camerasFeed.addAll((filter == null || filter.length() <= 0) ? items : filterCameras(getApp().getCameras(), filter.getText().toString()));
				
				mAdapter.notifyDataSetChanged();						
				
				// A pending push camera id is matched against top-level cameras and against the
				// cameras directly inside each top-level folder. The first match opens, and the id
				// is cleared so it opens only once.
				String cameraId = getApp().getC2DMcameraID();
				
				if (cameraId != null) {
					for (CamerasFeedItem cam : data) {
						Log.e("Cam ID C2DM: " + cameraId);

						if (!cam.isFolderItem()) {
							if (cam.isCameraItem()) {
								if (cam.getID().equals(cameraId)) {
									getApp().setC2DMcameraID(null);
									
									openCamera((CameraItem)cam, false);
									
									break;
								}
							}
						} else {
							Log.e("Cam ID current: " + cam.getFolderID());
							ArrayList<CamerasFeedItem> arrayCameras = CamerasFeedItem.parse(cam.getAll("Camera"));

							if (arrayCameras != null) {
								CameraItem pushedCamera = getApp().findCameraByID(cameraId, arrayCameras);

								if (pushedCamera != null && pushedCamera.isCameraItem() && pushedCamera.getID().equals(cameraId)) {
									getApp().setC2DMcameraID(null);
									
									openCamera(pushedCamera, false);
									
									break;
								}
							}
						}
					}
				}
				
				stopPD();
			} catch (Exception e) {
				Log.w("Failed to update adapter", e);
			}
		}
	}
	
	/**
	 * Depth-first search that also sets folderName on a hit. The first enclosing folder to see a
	 * hit while parentId is still "0" becomes the parent, and the innermost level sees it first.
	 * For example, in A > B > C with C current, B's level sets parentId to B, and A then leaves
	 * it. A top-level folder leaves parentId at "0".
	 */
	private FolderItem getFolder(String folderId, ArrayList<CamerasFeedItem> items) {
		FolderItem output = null;
		
		for(CamerasFeedItem candidate: items) {
			if(candidate.isFolderItem()) {
				if(candidate.getID().equals(folderId)) {
					output = (FolderItem)candidate;
					folderName = candidate.getName();
					
					break;
				}
					
				output = getFolder(folderId, CamerasFeedItem.parse(candidate));
								
				if(output != null && parentId.equals("0")) {
					parentId = ((FolderItem)candidate).getID();
					parentFolderName = ((FolderItem)candidate).getName();
					
					break;
				}
			}
			
			if(output!= null)
				break;
		}
		
		return output;
	}
	
	/**
	 * Same depth-first search as getFolder, but with no effect on names or parentId.
	 */
	private FolderItem getFolderItem(String folderId, ArrayList<CamerasFeedItem> items) {
		FolderItem output = null;
		
		for(CamerasFeedItem candidate: items) {
			if(candidate.isFolderItem()) {
				if(candidate.getID().equals(folderId)) {
					output = (FolderItem)candidate;
					
					break;
				}
					
				output = getFolderItem(folderId, CamerasFeedItem.parse(candidate));
			}
			
			if(output!= null)
				break;
		}
		
		return output;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {       
		// The single menu item uses id Menu.NONE, which onOptionsItemSelected matches.
		MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.add_new);

		item.setIcon(android.R.drawable.ic_menu_add);
		
        MenuCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);

        super.onCreateOptionsMenu(menu, inflater);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case Menu.NONE:				
				new AlertDialog.Builder(mContext)
						.setItems(new String[] { getString(R.string.add_camera), getString(R.string.add_folder) },
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
										case 0:
											// A new camera goes into the current folder, with the
											// LSU that contains that folder.
											startFragment(AddCameraFragment.newInstance(getApp().folderId, null, getLsu(getApp().folderId)));
											break;
		
										case 1:
											new AddFolderDialog(mContext, null)
													.setOnAddButtonPressedListener(
															new AddFolderDialog.OnAddButtonPressedListener() {
																@Override
																public void onFolderAddRequest(String text) {
																	addFolder(text);
																}
															})
													.show();
											break;
									}
								}
							}).create().show();
			break;
		}
		
		// The superclass is called even after the item was handled here.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Returns the LSU whose id equals folderId, or whose folder subtree in the personal camera
	 * list contains folderId, or null.
	 */
	private LSUItem getLsu(String folderId) {    	
    	for(LSUItem lsu: CamerasService.lsuItems) {
    		if(lsu.getID().equals(folderId))
    			return lsu;

    		FolderItem lsuFolder = getFolderItem(lsu.getID(), getApp().getCameras());
    		
    		if(lsuFolder != null && getFolderItem(folderId, CamerasFeedItem.parse(lsuFolder)) != null)
    			return lsu;
    	}
    	
    	return null;
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()) {

			// Toggles grid fullscreen by hiding or showing the action bar and the list pane, and
			// swaps the button icon to match.
			case R.id.fullscreen:
				if(cameras != null) {
					if(getActivity().getActionBar().isShowing()) {
						getActivity().getActionBar().hide();
						root.findViewById(R.id.listWrapper).setVisibility(View.GONE);
						v.setBackgroundResource(R.drawable.multiview_fullscreen_on);
					} else {
						getActivity().getActionBar().show();
						root.findViewById(R.id.listWrapper).setVisibility(View.VISIBLE);
						v.setBackgroundResource(R.drawable.multiview_fullscreen);
					}
				}
				
				break;
				
			// Each layout button first reloads the saved layout, then changes the cell count (one,
			// four or nine), refreshes and saves.
			case R.id.button1:
				if(cameras != null) {
					restoreMultiview();
					
					cameras.setMode(CamerasMultiView.Mode.SINGLE);
					updateCameraView();
					saveMultiview();
				}
				
				break;
				
			case R.id.button2:
				if(cameras != null) {
					restoreMultiview();
					
					cameras.setMode(CamerasMultiView.Mode.FOUR);
					updateCameraView();
					saveMultiview();
				}
				
				break;
				
			case R.id.button3:
				if(cameras != null) {
					restoreMultiview();
					
					cameras.setMode(CamerasMultiView.Mode.NINE);
					updateCameraView();
					saveMultiview();
				}
				
				break;
				
			case R.id.favoritesBtn:				
				new FavoritesDialog(mContext, cameras).show();
				
				break;
		}
	}
	
	/**
	 * In single-cell mode with a camera in cell 0, attaches the controls and a remove listener to
	 * that camera. Every caller reaches it only when cameras is set.
	 */
	private void updateCameraView() {
    	if(cameras.getMode().equals(CamerasMultiView.Mode.SINGLE) && cameras.getCameras()[0] != null) {
			CameraView cv = cameras.getCameraView(cameras.getCameras()[0]);
			
			if(cv != null) {
				cv.setCameraControls(cameraControls);
				
				cameras.selectCamera(cv, new OnClickListener() {
					@Override
					public void onClick(View v) {
						cameras.removeCamera(cameras.getCameras()[0]);
						saveMultiview();
					}
				});
			}
		}
    }
};
