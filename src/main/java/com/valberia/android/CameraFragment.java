/*
 * Shows one camera full-size, switching between a portrait layout (logo bar plus controls) and a
 * full-screen landscape layout with a second control set. The camera item travels as a parcelable
 * argument built by newInstance/getArguments. onCreate reads it, and onCreateView builds a
 * CameraView from it. onResume lifts the host's orientation lock and reapplies the layout; onPause
 * leaves full screen and restores the lock. The host activity must be FragmentTabs, because it is
 * cast to that type in onCreate, onResume and onPause.
 */
package com.valberia.android;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.valberia.android.model.CameraItem;
import com.valberia.android.ui.CameraView;
import com.welrozo.android.framework.utilities.Log;

public class CameraFragment extends WrapperFragment{
	private FragmentActivity mContext;
	private CameraItem camera;
	private CameraView mCamera;
	private View root;
	private View mLogoBar;
	private View mControls;
	private View mLandControls;
	


	/**
	 * Stores the camera through setArguments so the fragment can be recreated with the same item.
	 */
	public static CameraFragment newInstance(CameraItem item)
	{
		CameraFragment f = new CameraFragment();

		f.setArguments(getArguments(item));

		return f;


	}
	static public Bundle getArguments(CameraItem item)
	{
		Bundle args = new Bundle();
		// The "Camera" key must match the one onCreate reads with getParcelable.
		args.putParcelable("Camera", item);
		return args;
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		((FragmentTabs)mContext).setBackpressedListener(new FragmentTabs.OnFragmetBackPress() {
			
			@Override
			public boolean onBackPressed() {
				
				// Clears the camera view's children, then returns false so FragmentTabs still runs
				// the default back handling.
				mCamera.removeAllViews();
				return false;
			}
		});
		// Requires arguments made by getArguments; camera must be non-null because it is
		// dereferenced here and in onCreateView.
		camera = (CameraItem) getArguments().getParcelable("Camera");
		Log.e("SI: "+camera.getServerID());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.camera, container, false);
		
		mLogoBar =root.findViewById(R.id.logobar);
		mControls = root.findViewById(R.id.controls);
		mLandControls = root.findViewById(R.id.land_controls);
		
		FrameLayout wrapper = (FrameLayout)root.findViewById(R.id.cameraWrapper);
		
		mCamera = new CameraView(mContext,camera.isMotionJPEG());
		mCamera.setCamera(camera);
		// Index 0 puts the camera view under the wrapper's other children, which FrameLayout draws
		// later and so on top.
		wrapper.addView(mCamera,0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)); 
		

		updateView(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

		return root;
	}
	


	@Override
	public void onResume() {
		super.onResume();
		((FragmentTabs)mContext).resetOrientationLimit();
		// Puts back what onPause undid.
		updateView(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Reverses what updateView may have set in landscape, so other tabs are not left full
		// screen or free to rotate.
		mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		((FragmentTabs)mContext).limitOrientation();
		getApp().getTabsManager().setFullScreen(false);
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration new_config) {
		super.onConfigurationChanged(new_config);
		// On a tablet, turning to landscape closes this fragment instead of switching to the
		// landscape layout.
		if(new_config.orientation==Configuration.ORIENTATION_LANDSCAPE && isTabletDevice()) {
			finishFragment();
		}else {
			updateView(new_config.orientation == Configuration.ORIENTATION_PORTRAIT?true:false);
		}
		
	}
	
	/**
	 * Landscape (false) sets FLAG_FULLSCREEN, hands land_controls to the camera, hides the logo
	 * bar and portrait controls, and shows the landscape controls; portrait (true) does the
	 * reverse. The layout params are reapplied last so the camera refills the wrapper.
	 */
	private void updateView(boolean isPortrait){
		if(!isPortrait){
			mContext.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mCamera.setCameraControls(root.findViewById(R.id.land_controls));
		}else{
			mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mCamera.setCameraControls(root.findViewById(R.id.controls));
		}
		getApp().getTabsManager().setFullScreen(!isPortrait);
		mLogoBar.setVisibility(isPortrait?View.VISIBLE:View.GONE);
		mControls.setVisibility(isPortrait?View.VISIBLE:View.GONE);
		mLandControls.setVisibility(isPortrait?View.GONE:View.VISIBLE);
		
		mCamera.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
	}

}
