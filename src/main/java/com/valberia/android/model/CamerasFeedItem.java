/*
 * Common base for camera-feed entries, which are XML elements told apart by tag. parse turns raw
 * elements into camera, demo camera or folder objects and then links each one to its LSU server
 * from CamerasService.lsuItems. The caller must fill that static list first, or the items are
 * returned unlinked.
 */
package com.valberia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valberia.android.utilities.CamerasService;
import com.welrozo.android.framework.utilities.XMLObject;

import java.util.ArrayList;

public abstract class CamerasFeedItem extends XMLObject implements Parcelable {

	private static final long serialVersionUID = -3670832348507140713L;

	public static final String NAME = "Name";

	private static final String SERVER_ID = "ServerId";

	public CamerasFeedItem(XMLObject obj) {
		super(obj);
	}

	public CamerasFeedItem(Parcel in) {
		super(in);
	}

	public abstract String getID();

	public abstract String getFolderID();

	public String getServerID() {
		return getValue(SERVER_ID, "0");
	}

	public String getName() {
		return getValue(NAME);
	}
	
	public boolean isCameraItem() {
		return getTag().equals(CameraItem.TAG);
	}

	public boolean isDemoCameraItem() {
		return isCameraItem() && getValue(DemoCameraItem.URL) != null;
	}
	
	public boolean isFolderItem() {
		// A "Server" element counts as a folder as well as an LSU item.
		return getTag().equals(FolderItem.TAG) || getTag().equals("Server");
	}

	public boolean isLSUItem() {
		return getTag().equals("Server");
	}

	public static ArrayList<CamerasFeedItem> parse(ArrayList<XMLObject> items) {
		ArrayList<CamerasFeedItem> out = new ArrayList<CamerasFeedItem>();
		for (XMLObject item : items) {
			// Tags other than Camera and Folder are dropped; a Camera with a URL value becomes a
			// demo camera.
			if (item.getTag().equals(CameraItem.TAG)) {
				if (item.getValue(DemoCameraItem.URL) != null)
					out.add(new DemoCameraItem(item));
				else
					out.add(new CameraItem(item));
			} else if (item.getTag().equals(FolderItem.TAG)) {
				out.add(new FolderItem(item));
			}
		}

		// Attach the matching LSU server to cameras and folders
		for (CamerasFeedItem item : out) {
			for (LSUItem lsu : CamerasService.lsuItems) {
				// Cameras match by ServerId and folders by folder id against the server's id; if
				// several servers match, the last one in the list wins.
				if (!item.isDemoCameraItem() && item.isCameraItem() && item.getServerID().equals(lsu.getServerID())) {
					((CameraItem) item).setLsuItem(lsu);
				} else if (item.isFolderItem() && ((FolderItem) item).getID().equals(lsu.getID()))
					((FolderItem) item).setLsuItem(lsu);
			}
		}

		return out;
	}
}
