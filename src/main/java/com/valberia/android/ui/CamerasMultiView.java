package com.valberia.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.valberia.android.CameraManager;
import com.valberia.android.R;
import com.valberia.android.model.CameraItem;

public class CamerasMultiView extends FrameLayout {
	public static enum Mode {
		SINGLE(new int[] { Gravity.LEFT | Gravity.TOP }),
		FOUR(new int[] { Gravity.LEFT | Gravity.TOP, Gravity.RIGHT | Gravity.TOP, Gravity.LEFT | Gravity.BOTTOM, Gravity.RIGHT | Gravity.BOTTOM }),
		NINE(new int[] { Gravity.LEFT | Gravity.TOP, Gravity.CENTER_HORIZONTAL | Gravity.TOP, Gravity.RIGHT | Gravity.TOP, Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.CENTER, Gravity.RIGHT | Gravity.CENTER_VERTICAL, Gravity.LEFT | Gravity.BOTTOM, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, Gravity.RIGHT | Gravity.BOTTOM });
		private final int[] mGravities;

		private Mode(int[] gravities) {
			mGravities = gravities;
		}

		public int[] getGravities() {
			return mGravities;
		}

		public int getChildGravity(int index) {
			return mGravities[index];
		}

		public int getCount() {
			return mGravities.length;
		}
	}

	private Mode mMode = Mode.SINGLE;
	private Rect mChildRect = new Rect();
	private CameraItem[] cameras;
	private CameraManager app;
	private int focusedCell = -1;

	public CamerasMultiView(Context context) {
		super(context);
		init(context);
	}

	public CamerasMultiView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CamerasMultiView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		cameras = new CameraItem[9];
		app = ((CameraManager) ((Activity) context).getApplication());
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		Drawable childBackgroundNormal = getResources().getDrawable(R.drawable.dark_bg_normal);
		Drawable childBackgroundFocused = getResources().getDrawable(R.drawable.dark_bg_focused);
		Bitmap dragNdropInfo = BitmapFactory.decodeResource(getResources(), getMode() == Mode.NINE ? R.drawable.drag_transp9 : R.drawable.drag_transp);

		childBackgroundNormal.setBounds(0, 0, getWidth(), getHeight());
		childBackgroundNormal.draw(canvas);

		Paint p = new Paint();
		p.setAlpha(50);

		// Grid side is the mode's ordinal plus one, so SINGLE gives 1x1, FOUR gives 2x2 and NINE
		// gives 3x3; reordering the Mode constants would change the grid.
		int divider = mMode.ordinal() + 1;
		for (int i = 0; i < divider; i++) {
			for (int j = 0; j < divider; j++) {
				int position = divider * i + j;
				Drawable d = childBackgroundNormal;
				// focusedCell -1 highlights no cell.
				if (focusedCell >= 0 && (focusedCell == position))
					d = childBackgroundFocused;

				Rect r = new Rect(getChildRect());
				r.offset(r.width() * j, r.height() * i);
				d.setBounds(r);
				d.draw(canvas);

				if (getMode() == Mode.SINGLE) {
					canvas.drawBitmap(dragNdropInfo, r.left + r.width() / 2 - dragNdropInfo.getWidth() / 2, r.top + r.height() / 2 - dragNdropInfo.getHeight() / 2, p);
				} else {
					// Shrinks the cell to a box with the bitmap's aspect ratio, 25 px in from the
					// short side; e.g. a 300x200 cell with k=2 insets x by (300-(200-50)*2)/2=0.
					int padding = 25;
					float k = (float) dragNdropInfo.getWidth() / dragNdropInfo.getHeight();
					if (r.width() > r.height())
						r.inset((int) ((r.width() - (r.height() - padding * 2) * k) / 2f), padding);
					else
						r.inset(padding, (int) ((r.height() - (r.width() - padding * 2) * k) / 2f));
					canvas.drawBitmap(dragNdropInfo, null, r, p);
				}
			}
		}

		// Children are drawn after the backgrounds so camera views sit on top of the cell
		// backgrounds and hints.
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Deferred with post so updateViews runs after this layout pass, when getWidth and
		// getHeight already report the new size used by getChildLP.
		post(new Runnable() {

			@Override
			public void run() {
				updateViews();
			}
		});
	}

	public void highlightCell(int position) {
		if (position != focusedCell) {
			focusedCell = position;
			invalidate();
		}
	}

	/**
	 * Matches by camera ID, not by reference; returns -1 for a null camera or one that isn't
	 * placed.
	 */
	public int getCameraItemPosition(CameraItem camera) {
		int i = 0;
		for (CameraItem cam : cameras) {
			if (camera != null && cam != null && cam.getID().equals(camera.getID()))
				return i;
			i++;
		}
		return -1;
	}

	public CameraView getCameraView(CameraItem cam) {
		int vCount = getChildCount();
		if (vCount > 0)
			for (int i = 0; i < vCount; i++) {
				View child = getChildAt(i);
				if (child instanceof CameraView) {
					CameraView cameraView = (CameraView) child;
					// Assumes cam is not null and every CameraView child has a camera set.
					if (cam.getID().equals(cameraView.getCamera().getID()))
						return cameraView;
				}
			}
		return null;
	}

	/**
	 * Opens camera in single mode.
	 * 
	 * @param cam
	 *            CameraItem object
	 */
	public void openCamera(CameraItem cam) {
		addCamera(cam, 0);
		setMode(Mode.SINGLE);
	}

	/**
	 * Adds camera to 'position' location. If the camera exists and position is different it switches cameras.
	 * 
	 * @param cam
	 * @param position
	 */
	public void addCamera(CameraItem cam, int position) {
		// Occupied target: the same camera is a no-op, a camera already placed elsewhere is
		// swapped in the array only, and any other camera replaces the old view.
		if (cameras[position] != null) {
			if (cameras[position].getID().equals(cam.getID()))
				return;

			int fromPosition = getCameraItemPosition(cam);
			if (fromPosition >= 0) {
				if (position != fromPosition)
					switchCameras(fromPosition, position);
				return;
			} else {
				CameraView oldView = getCameraView(cameras[position]);
				if (oldView != null)
					removeView(oldView);
			}
		} else {
			// Empty target with the camera placed elsewhere: only the array slot moves, the view
			// keeps its old layout params until updateViews runs.
			int fromPosition = getCameraItemPosition(cam);
			if (fromPosition >= 0) {
				cameras[position] = cameras[fromPosition];
				cameras[fromPosition] = null;
				return;
			}
		}

		// A view is built only when the camera was in no slot; the view is positioned with the
		// current mode's gravity for this position.
		CameraView cameraView = new CameraView(getContext(), cam.isMotionJPEG());
		cameraView.setCamera(cam);
		addView(cameraView, getChildLP(position));
		cameras[position] = cam;
	}

	/**
	 * Removes the camera from multiview.
	 * 
	 * @param cam
	 */
	public void removeCamera(CameraItem cam) {
		if (cam != null) {
			int pos = getCameraItemPosition(cam);
			if (pos >= 0) {
				CameraView child = getCameraView(cam);
				if (child != null)
					child.getCameraControls().setVisibility(View.INVISIBLE);
				// The lookup runs again after the controls are hidden; removeView is reached even
				// when no view was found.
				removeView(getCameraView(cam));
				cameras[pos] = null;
				updateViews();
			}
		}
	}

	private Rect getChildRect() {
		int divider = mMode.ordinal() + 1;
		// Integer division, so up to divider-1 pixels at the right and bottom edges fall outside
		// all cells.
		int childW = getWidth() / divider;
		int childH = getHeight() / divider;
		mChildRect.set(0, 0, childW, childH);
		return mChildRect;
	}

	private FrameLayout.LayoutParams getChildLP(int position) {
		Rect sizeRect = getChildRect();
		FrameLayout.LayoutParams childLP = new FrameLayout.LayoutParams(sizeRect.width(), sizeRect.height());
		// position must be below the current mode's count or the gravity lookup throws.
		childLP.gravity = mMode.getChildGravity(position);
		return childLP;
	}

	/**
	 * Switches cameras. If one of the switching points doesn't contain a camera nothing happens.
	 * 
	 * @param from
	 * @param to
	 */
	public void switchCameras(int from, int to) {
		CameraItem camFrom = cameras[from];
		CameraItem camTo = cameras[to];
		// Only swaps when both slots are filled; no views are moved here, callers rely on a later
		// updateViews to relayout.
		if (camFrom != null && camTo != null) {
			cameras[to] = cameras[from];
			cameras[from] = camTo;
		}
	}

	/**
	 * Finds the position of camera within multiview according to touch event coordinates
	 * 
	 * @param wX
	 *            x coordinate
	 * @param wY
	 *            y coordinate
	 * @return position in range 0-8, or -1 if the point is outside the view
	 */
	public int getCameraPosition(int wX, int wY) {
		int out = -1;
		int divider = mMode.ordinal() + 1;
		int[] pos = new int[2];
		getLocationInWindow(pos);
		Rect r = new Rect(pos[0], pos[1], pos[0] + getWidth(), pos[1] + getHeight());
		if (r.contains(wX, wY)) {
			int localX = wX - pos[0];
			int localY = wY - pos[1];
			int iX = getIndex(localX, getWidth() / divider);
			int iY = getIndex(localY, getHeight() / divider);
			// Row-major index; e.g. in FOUR on a 400x400 view, local (300,100) gives iX=1, iY=0,
			// so position 1.
			out = iY * divider + iX;
		}
		return out;
	}

	/**
	 * Maps a coordinate to a zero-based cell: coord 150 with side 100 gives 1, coord 100 gives 0,
	 * so a pixel exactly on a boundary belongs to the earlier cell, and coord 0 gives -1.
	 */
	private int getIndex(int coord, int side) {
		int index = coord / side;
		int left = coord % side;
		if (left > 0)
			index++;
		return --index;
	}

	/**
	 * Updates cameras on the screen. Sets cameras position and number according to multiview mode.
	 */
	public void updateViews() {
		int vCount = getChildCount();
		int i = 0;
		for (CameraItem cam : cameras) {
			if (cam != null) {
				CameraView child = getCameraView(cam);
				// Slots beyond the mode's count keep their camera in the array but lose their
				// view, so switching back to a larger mode restores them.
				if (child == null && i < mMode.getCount()) {
					CameraView cameraView = new CameraView(getContext(), cam.isMotionJPEG());
					cameraView.setCamera(cam);
					addView(cameraView, getChildLP(i));
				}
				if (child != null && i >= mMode.getCount()) {
					if (child.getCameraControls() != null)
						child.getCameraControls().setVisibility(View.INVISIBLE);
					child.hideInfoPanel();
					removeView(child);
				}
			}
			i++;
		}

		// Second pass re-reads the child count because the first pass added and removed views.
		vCount = getChildCount();
		if (vCount > 0) {
			for (i = 0; i < vCount; i++) {
				View child = getChildAt(i);
				if (child instanceof CameraView) {
					CameraView cameraView = (CameraView) child;
					cameraView.setLayoutParams(getChildLP(getCameraItemPosition(cameraView.getCamera())));
				}
			}
		}
		invalidate();
	}

	public void selectCamera(CameraView cv, OnClickListener removeClick) {
		int vCount = getChildCount();
		if (vCount > 0)
			for (int i = 0; i < vCount; i++) {
				View child = getChildAt(i);
				if (child instanceof CameraView) {
					CameraView cameraView = (CameraView) child;
					if (!cameraView.equals(cv)) {
						cameraView.hideInfoPanel();
					}
				}
			}
		cv.showInfoPanel(removeClick);
	}

	/**
	 * Sets multiview mode to one of single, 2x2, 3x3
	 * 
	 * @param mode
	 *            Mode enum value
	 */
	public void setMode(Mode mode) {
		// Modes other than SINGLE need the multiview resource flag; without it the mode stays
		// unchanged and the upgrade dialog is shown.
		if (!mode.equals(Mode.SINGLE) && !getResources().getBoolean(R.bool.multiview)) {
			app.showUpgradeDialog(getContext());
		} else {
			mMode = mode;
			updateViews();
		}
	}

	/**
	 * Returns the current multiview mode. Can be single, 2x2, 3x3.
	 * 
	 * @return one of SINGLE, FOUR, NINE.
	 */
	public Mode getMode() {
		return mMode;
	}

	/**
	 * Gets array of cameras added in all positions from 0-8
	 * 
	 * @return array of CameraItem objects. The objects get null value if there are no cameras at specific positions.
	 */
	public CameraItem[] getCameras() {
		// Returns the live array; writes by callers change the slots without touching the views.
		return cameras;
	}

	/**
	 * Sets the array of CameraItem objects to multiview.
	 * 
	 * @param cameras
	 *            array of CameraItem objects. The objects get null value if there are no cameras at specific positions.
	 */
	public void setCameras(CameraItem[] cameras) {
		// The slots start empty, so addCamera builds a view for each given camera.
		this.cameras = new CameraItem[cameras.length];
		removeAllViews();
		int i = 0;
		for (CameraItem cam : cameras) {
			if (cam != null)
				addCamera(cam, i);
			i++;
		}
	}
}
