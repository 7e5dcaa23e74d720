/*
 * Adapter that draws each camera feed item as a row with an icon, label and availability dot.
 * Camera rows load a snapshot from the camera's URL with caching off, while folder rows show a
 * folder icon or, when they have an LSU item, the LSU icon. Rows are recycled, so each call resets
 * every view it changes.
 */
package com.valberia.android.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberia.android.CameraManager;
import com.valberia.android.R;
import com.valberia.android.WrapperFragment;
import com.valberia.android.model.CameraItem;
import com.valberia.android.model.CamerasFeedItem;
import com.valberia.android.model.FolderItem;
import com.welrozo.android.framework.ui.views.WebImageView;

import java.util.List;

public class CamerasAdapter extends ArrayAdapter<CamerasFeedItem>{

	private CameraManager app;
	private boolean shouldUpdateGetSnapShots;
	private LayoutInflater li;

	public CamerasAdapter(WrapperFragment context, List<CamerasFeedItem> objects, boolean shouldRefreshSnapShots ) {
		super(context.getActivity(), R.id.label, objects);
		li = LayoutInflater.from(context.getActivity());
		app = context.getApp();
		shouldUpdateGetSnapShots = shouldRefreshSnapShots;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CamerasFeedItem item = getItem(position);
		if (convertView == null) {
			// Reuses the recycled row when there is one.
			convertView = li.inflate(R.layout.list_item_camera, null);
		}
		WebImageView icon = (WebImageView) convertView.findViewById(R.id.icon);
		ImageView active = (ImageView) convertView.findViewById(R.id.active);
		TextView label = (TextView) convertView.findViewById(R.id.label);
		// Stops any download still running for the item this recycled row showed before.
		icon.cancel();
		if (item != null) {
			boolean isCamera = item.isCameraItem();
			boolean isFolder = item.isFolderItem();
			boolean isDemoCamera = item.isDemoCameraItem();
			// Demo cameras and folders hide the availability dot.
			active.setVisibility(isCamera && !isDemoCamera ? View.VISIBLE : View.GONE);
			// Reset first so a recycled camera row cannot keep its old snapshot.
			icon.setImageResource(R.drawable.icon_folder);
			if (isCamera) {
				CameraItem cameraItem = ((CameraItem) item);
				active.setEnabled(cameraItem.isAvailable());
				icon.setPlaceholderResource(R.drawable.camera_placeholder);
				icon.setUrl(cameraItem.getURL(app));
				icon.setCacheEnabled(false);
				// The constructor's refresh flag is passed to every snapshot download.
				icon.download(shouldUpdateGetSnapShots);
			} else if (isFolder) {
				if (((FolderItem) item).getLsuItem() != null)
					icon.setImageResource(R.drawable.icon_lsu);
			}
			label.setText(item.getName());
		}
		return convertView;
	}

}
