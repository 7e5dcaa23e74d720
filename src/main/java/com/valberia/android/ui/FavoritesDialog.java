/*
 * Lets the user list, apply, save and delete named camera layouts kept on the server. The
 * constructor shows a spinner and starts getFavorites; when that call returns a Favorites element,
 * mItems is refilled and updateDialog swaps in the real layout and wires its handlers. Tapping an
 * entry loads its CameraId entries into the shared CamerasMultiView slots and reapplies the mode.
 * Add sends the current slots as a comma-separated string. Each row's delete button asks for
 * confirmation and drops the row locally only after the server reports OK.
 */
package com.valberia.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valberia.android.CameraManager;
import com.valberia.android.R;
import com.valberia.android.model.CameraItem;
import com.valberia.android.model.FavoriteItem;
import com.valberia.android.model.MultiView;
import com.valberia.android.model.ResponseObject;
import com.valberia.android.utilities.ServerCall;
import com.welrozo.android.framework.ui.SimpleDialog;
import com.welrozo.android.framework.utilities.Log;
import com.welrozo.android.framework.utilities.XMLObject;
import com.welrozo.android.framework.utilities.web.RestResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class FavoritesDialog extends Dialog {
	private ListView mList;
	private EditText mNameField;
	/**
	 * Backs the adapter directly, so changes here appear after notifyDataSetChanged.
	 */
	private ArrayList<FavoriteItem> mItems = new ArrayList<FavoriteItem>();
	private ArrayAdapter<FavoriteItem> mAdapter;
	private CameraManager app;
	/**
	 * Its slot array is read when saving and written when a favorite is applied.
	 */
	private CamerasMultiView mCamerasView;
	private LayoutInflater li;
	private Context mContext;

	public FavoritesDialog(Context context, CamerasMultiView cameras) {
		super(context);
		mContext = context;
		// Asks for the soft keyboard to be shown when the window takes focus, ready for the name
		// field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		mCamerasView = cameras;
		app = ((CameraManager) ((Activity) context).getApplication());
		li = LayoutInflater.from(context);
		setTitle(R.string.favorites);
		ProgressBar pb = new ProgressBar(context);
		pb.setIndeterminate(true);
		LinearLayout wrapper = new LinearLayout(context);
		wrapper.setGravity(Gravity.CENTER);
		wrapper.addView(pb);
		setContentView(wrapper);
		// Runs asynchronously, so the spinner stays until the response arrives.
		getFavorites();
	}

	private void updateDialog() {
		// Replaces the spinner and must come before the findViewById calls, which search this new
		// layout.
		setContentView(R.layout.favorites_dialog);
		mNameField = (EditText) findViewById(R.id.name);
		mList = (ListView) findViewById(R.id.listView);
		mList.setBackgroundColor(Color.WHITE);
		mList.setCacheColorHint(Color.TRANSPARENT);
		mList.setPadding(5, 0, 5, 0);
		// Resource id 0 is passed because getView inflates its own row layout.
		mList.setAdapter(mAdapter = new ArrayAdapter<FavoriteItem>(getContext(), 0, mItems) {

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = li.inflate(R.layout.list_item_favorite, null);
				FavoriteItem item = getItem(position);
				TextView name = (TextView) convertView.findViewById(R.id.name);
				Button delete = (Button) convertView.findViewById(R.id.delete);

				name.setText(item.getName());

				// Set on every bind, so a recycled row's button always carries its current
				// position.
				delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						removeFavorite(position);
					}
				});
				return convertView;
			}
		});

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// A fresh nine-slot array empties every slot and, through setCameras, removes all
				// existing child views.
				mCamerasView.setCameras(new CameraItem[9]);
				FavoriteItem fav = (FavoriteItem) parent.getItemAtPosition(pos);
				XMLObject views = fav.getCamerasView();
				// Entry i fills slot i, capped at nine. For entries CameraId A, CameraId X unknown
				// to the app, CameraId B, the slots become A, empty, B.
				int max = Math.min(9, views.size());
				for (int i = 0; i < max; i++) {
					XMLObject cam = views.get(i);
					if (cam.getTag().equals("CameraId")) {
						String camID = cam.get();
						CameraItem camera = app.findCameraByID(camID, app.getCameras());
						if (camera != null)
							mCamerasView.getCameras()[i] = camera;
					}
				}

				// Cameras were written straight into the slot array, so no views exist yet;
				// CamerasMultiView.setMode calls updateViews, which builds views for filled slots
				// within the mode's count.
				MultiView mv = new MultiView();
				mv.setCameras(mCamerasView.getCameras());
				mv.setMode(mCamerasView.getMode().ordinal());
				mCamerasView.setMode(mv.getMode());
				// Stores the applied layout on the application object.
				app.setMultiview(mv);
				dismiss();
			}
		});

		mNameField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mNameField, 0);
			}
		});
		findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addFavorite();
			}
		});
	}

	private void getFavorites() {
		new ServerCall(mContext, "api/account/", "getFavorites", app.getUserSessionKeys(), null).setOnCompleteListener(new ServerCall.OnCompleteListener() {
			@Override
			public void onComplete(RestResponse response, ResponseObject parsedResponse) {
				// On error, or with no Favorites element, nothing replaces the spinner.
				boolean error = parsedResponse.isError();

				try {
					if (!error) {
						XMLObject outputs = parsedResponse.getXmlObject().get("Favorites");
						if (outputs != null) {
							mItems.clear();
							for (XMLObject obj : outputs)
								mItems.add(new FavoriteItem(obj));
							updateDialog();
							return;
						}
					}
				} catch (Exception e) {
					Log.e("Failed to get favorites", e);
				}
			}
		}).execute();
	}

	private void addFavorite() {
		// Blank names are rejected before the character check, since the pattern also matches an
		// empty string.
		if (mNameField.getText().toString().trim().length() == 0)
			Toast.makeText(getContext(), R.string.please_enter_favorite_name, Toast.LENGTH_SHORT).show();
		else if (!Pattern.matches("[a-zA-Z0-9_\\- \\&\\p{L}]*", mNameField.getText().toString().trim()))
			new SimpleDialog(getContext().getString(R.string.error), getContext().getString(R.string.favorite_name_contains_illegal_characters)).show(getContext());
		else {
			StringBuilder content = new StringBuilder();

			MultiView mv = new MultiView();
			mv.setCameras(mCamerasView.getCameras());
			mv.setMode(mCamerasView.getMode().ordinal());

			// With a count of 4 and cameras A and B in slots 0 and 2, content becomes
			// cam:A,none,cam:B,none.
			int count = mv.getCount();
			for (int i = 0; i < count; i++) {
				CameraItem cam = mv.getCameras()[i];
				content.append(cam == null ? "none" : ("cam:" + cam.getID()));
				if (i < count - 1)
					content.append(",");
			}

			// Copies the session keys so adding name and content leaves the application's map
			// unchanged.
			HashMap<String, String> keyValues = new HashMap<String, String>(app.getUserSessionKeys());
			// The trimmed text is sent, as validated.
			keyValues.put("name", mNameField.getText().toString().trim());
			keyValues.put("content", content.toString());
			new ServerCall(mContext, "api/account/", "addFavorite", keyValues, getContext().getString(R.string.pd_adding_favorite)).setOnCompleteListener(new ServerCall.OnCompleteListener() {
				@Override
				public void onComplete(RestResponse response, ResponseObject parsedResponse) {
					// The dialog stays open on error so the user can retry.
					if (!parsedResponse.isError())
						dismiss();
				}
			}).execute();
		}
	}

	private void removeFavorite(final int pos) {
		// Captured before confirmation, so the prompt's name and the ID sent belong to the row
		// tapped.
		final FavoriteItem item = mItems.get(pos);
		new AlertDialog.Builder(getContext()).setTitle(R.string.deletion).setMessage(getContext().getString(R.string.are_you_sure_you_want_to_delete, item.getName())).setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						HashMap<String, String> keyValues = new HashMap<String, String>(app.getUserSessionKeys());
						keyValues.put("favorite_id", item.getID());
						new ServerCall(mContext, "api/account/", "deleteFavorite", keyValues, getContext().getString(R.string.pd_deleting)).setOnCompleteListener(new ServerCall.OnCompleteListener() {
							@Override
							public void onComplete(RestResponse response, ResponseObject parsedResponse) {
								// The row is removed only on OK; otherwise the list is left as it
								// was.
								if (parsedResponse.isOK()) {
									mItems.remove(pos);
									mAdapter.notifyDataSetChanged();
								}
							}
						}).execute();
					}
				}).setNegativeButton(R.string.cancel, null).create().show();
	}
}
