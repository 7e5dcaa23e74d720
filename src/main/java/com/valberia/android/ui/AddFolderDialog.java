/*
 * Dialog used both to add a folder (folder null) and to rename one, changing the title, button
 * label and prefilled name. Pressing the button trims the text; an empty name shows a toast and
 * keeps the dialog open, otherwise the dialog closes and the listener gets the name.
 */
package com.valberia.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valberia.android.R;
import com.valberia.android.model.FolderItem;

public class AddFolderDialog extends Dialog {
	private EditText mNameField;
	private OnAddButtonPressedListener mListener;
	private FolderItem mFolder;

	public AddFolderDialog(Context context, FolderItem folder) {
		super(context);
		mFolder = folder;
		// Asks for the keyboard to show when the dialog opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		setTitle(mFolder == null ? R.string.add_folder : R.string.edit_folder);
		setContentView(R.layout.add_folder_dialog);
		mNameField = (EditText) findViewById(R.id.name);
		mNameField.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		         InputMethodManager imm=(InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		         // Shows the keyboard again if the user taps the field after hiding it.
		         imm.showSoftInput(mNameField, 0); 
			}
		});
		if ( mFolder != null) {
			mNameField.setText(mFolder.getName());
			((TextView) findViewById(R.id.add)).setText(R.string.save);
		}
		findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String foldername = mNameField.getText().toString().trim();
				if (foldername.length() == 0) {
					Toast.makeText(getContext(), R.string.please_enter_folder_name, Toast.LENGTH_SHORT).show();
				} else {
					// The dialog closes before the listener runs, and the listener may be null.
					dismiss();
					if (mListener != null) mListener.onFolderAddRequest(foldername);
				}
			}
		});
	}
	
	public OnAddButtonPressedListener getOnAddButtonPressedListener() {
		return mListener;
	}

	/**
	 * Returns the dialog so the call can be chained after the constructor.
	 */
	public AddFolderDialog setOnAddButtonPressedListener(OnAddButtonPressedListener mListener) {
		this.mListener = mListener;
		return this;
	}
	
	public interface OnAddButtonPressedListener {
		void onFolderAddRequest(String folderName);
	}
}
