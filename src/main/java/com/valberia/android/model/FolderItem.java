/*
 * Folder entry in the camera feed; its own id is FolderId and the folder it sits in is ParentId.
 */
package com.valberia.android.model;

import android.os.Parcelable;

import com.welrozo.android.framework.utilities.XMLObject;

public class FolderItem extends CamerasFeedItem implements Parcelable {

	private static final long serialVersionUID = -4010348211127553661L;

	public static final String TAG = "Folder";

	public static final String FOLDER_ID = "FolderId";

	public static final String PARENT_ID = "ParentId";

	/**
	 * Set by CamerasFeedItem.parse when this folder's id equals an LSU server's id.
	 */
	private LSUItem lsuItem;

	public FolderItem(XMLObject obj) {
		super(obj);
	}

	@Override
	public String getID() {
		return getValue(FOLDER_ID);
	}

	@Override
	public String getFolderID() {
		// For a folder, the "folder ID" of a feed item is its parent folder.
		return getValue(PARENT_ID);
	}

	public LSUItem getLsuItem() {
		return lsuItem;
	}

	public void setLsuItem(LSUItem lsuItem) {
		this.lsuItem = lsuItem;
	}
}
