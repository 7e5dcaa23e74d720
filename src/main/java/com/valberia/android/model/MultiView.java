/*
 * Serializable grid layout: an integer mode 0, 1 or 2 maps to SINGLE, FOUR or NINE and to a tile
 * count of 1, 4 or 9.
 */
package com.valberia.android.model;

import com.valberia.android.ui.CamerasMultiView;

import java.io.Serializable;

public class MultiView implements Serializable {
	
	
	private static final long serialVersionUID = 215551608331826001L;
	
	private int mMode = 0;
	/**
	 * Always nine slots regardless of mode; getCount says how many are shown.
	 */
	private CameraItem[] cameras = new CameraItem[9];
	
	
	public CameraItem[] getCameras() {
		return cameras;
	}

	public void setCameras(CameraItem[] cameras) {
		this.cameras = cameras;
	}
	
	/**
	 * pos is not checked, so it must lie within the current array's bounds.
	 */
	public void setCamera(int  pos, CameraItem camera) {
		cameras[pos] = camera;
	}

	public void setMode(int mode){
		mMode = mode;
	}
	
	public CamerasMultiView.Mode getMode() {
		
		CamerasMultiView.Mode mode;
		
		switch (mMode) {
		case 0:
			mode = CamerasMultiView.Mode.SINGLE;
			break;
		case 1:
			mode = CamerasMultiView.Mode.FOUR;
			break;
		case 2:
			mode = CamerasMultiView.Mode.NINE;
			break;

		// Any other mode value falls back to a single view, matching getCount's 1.
		default:
			mode = CamerasMultiView.Mode.SINGLE;
			break;
		}
		
		return mode;
	}
	
	public int getCount(){
		int out = 1;
		switch (mMode) {
		case 1:
			out = 4;
			break;
		case 2:
			out = 9;
			break;

		case 0:
		default:
			out = 1;
			break;
		}
		
		return out;
	}


	
}
