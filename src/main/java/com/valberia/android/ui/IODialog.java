/*
 * Shows a camera's outputs as checkboxes and switches them through the server. The constructor
 * shows a spinner and requests getOutputStatus; a non-empty Outputs element refills mItems and
 * updateDialog builds the list. Each toggle sends one setOutput request, guarded by isTaskReady so
 * only one request runs at a time. The item's stored value changes only after the server reports
 * OK; otherwise the box is set back to its previous state.
 */
package com.valberia.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.valberia.android.CameraManager;
import com.valberia.android.R;
import com.valberia.android.model.CameraItem;
import com.valberia.android.model.OutputItem;
import com.valberia.android.model.ResponseObject;
import com.valberia.android.utilities.ServerCall;
import com.welrozo.android.framework.utilities.Log;
import com.welrozo.android.framework.utilities.XMLObject;
import com.welrozo.android.framework.utilities.web.RestResponse;

import java.util.ArrayList;
import java.util.HashMap;

public class IODialog extends Dialog {
	private ListView mList;
	private ArrayList<OutputItem> mItems = new ArrayList<OutputItem>();
	private CameraItem mCamera;
	private CameraManager app;
	/**
	 * False while a setOutput request is in flight; shared by every row's listener.
	 */
	private boolean isTaskReady = true;

	public IODialog(Context context, final CameraItem camera) {
		super(context);
		mCamera = camera;
		app = ((CameraManager) ((Activity) context).getApplication());
		setTitle(R.string.outputs);
		ProgressBar pb = new ProgressBar(context);
		pb.setIndeterminate(true);
		LinearLayout wrapper = new LinearLayout(context);
		wrapper.setGravity(Gravity.CENTER);
		wrapper.addView(pb);
		setContentView(wrapper);
		getIO();
	}

	private void updateDialog() {
		// Replaces the spinner with the list.
		setContentView(mList = new ListView(getContext()));
		mList.setBackgroundColor(Color.WHITE);
		mList.setCacheColorHint(Color.TRANSPARENT);
		mList.setPadding(5, 0, 5, 0);
		mList.setAdapter(new ArrayAdapter<OutputItem>(getContext(), 0, mItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final OutputItem item = getItem(position);
				// A new checkbox is built on every call; convertView is not reused.
				CheckBox output = new CheckBox(getContext());
				output.setTextColor(Color.BLACK);
				output.setButtonDrawable(R.drawable.io_checkbox);
				output.setText("Output #" + item.getID());
				output.setChecked(item.isChecked());
				output.setFocusable(false);
				output.setFocusableInTouchMode(false);
				output.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(final CompoundButton buttonView, final boolean checked) {
						// Kept so the listener can be reattached after a failed request reverts
						// the box.
						final CompoundButton.OnCheckedChangeListener self = this;
						if (isTaskReady) {
							// Cleared before the request so further toggles are refused until it
							// completes.
							isTaskReady = false;
							HashMap<String, String> keyValues = new HashMap<String, String>(app.getUserSessionKeys());
							keyValues.put("camera_id", mCamera.getID());
							keyValues.put("output", item.getID());
							// The value string comes from the item for the requested checked
							// state.
							keyValues.put("value", item.getValue(checked));
							new ServerCall(getContext(), "api/io/", "setOutput", keyValues, null).setOnCompleteListener(new ServerCall.OnCompleteListener() {
								@Override
								public void onComplete(RestResponse response, ResponseObject parsedResponse) {
									// The item records the new value only when the server confirms
									// it.
									if (parsedResponse.isOK())
										item.set(item.getValue(checked));
									else {
										// revert the box without letting the listener flip it back again
										buttonView.setOnCheckedChangeListener(null);
										buttonView.setChecked(!checked);
										buttonView.setOnCheckedChangeListener(self);
									}
									// Reset after either outcome so the next toggle can send a
									// request.
									isTaskReady = true;
								}
							}).execute();
						} else
							buttonView.setChecked(!checked);
					}
				});
				return output;
			}
		});
	}

	private void getIO() {
		HashMap<String, String> keyValues = new HashMap<String, String>(app.getUserSessionKeys());
		keyValues.put("camera_id", mCamera.getID());
		new ServerCall(getContext(), "api/io/", "getOutputStatus", keyValues, null).setOnCompleteListener(new ServerCall.OnCompleteListener() {
			@Override
			public void onComplete(RestResponse response, ResponseObject parsedResponse) {
				boolean error = parsedResponse.isError();

				try {
					if (!error) {
						XMLObject outputs = parsedResponse.getXmlObject().get("Outputs");
						// An empty or missing Outputs element leaves the spinner showing.
						if (outputs != null && outputs.size() > 0) {
							mItems.clear();
							for (XMLObject obj : outputs)
								mItems.add(new OutputItem(obj));
							updateDialog();
							return;
						}
					}
				} catch (Exception e) {
					Log.e("Failed to get IO status", e);
				}
			}
		}).execute();
	}
}
