/*
 * Shows a custom-styled dialog with no title bar that displays a title and a message. When its ok
 * button is pressed, the dialog dismisses itself and opens the system share chooser for a JPEG in
 * the public Pictures directory. fileUrl is read as a file name relative to that directory. The
 * optional listener is told after the chooser has been started.
 */
package com.valberia.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valberia.android.R;

import java.io.File;

public class SimpleAlertDialogSharePicture extends Dialog {
    public String title;
    public String message;
    /**
     * The title and message fields are read only once, in onCreate, so changing them later does
     * not update a dialog that is already showing.
     */
    public String fileUrl;

    private DialogInterface.OnClickListener onClick = null;

    public SimpleAlertDialogSharePicture(Context context,
                                         String title,
                                         String message,
                                         DialogInterface.OnClickListener onClick,
                                         String file_url) {
        super(context, R.style.AlertDialogCustom);
        this.title = title;
        this.message = message;
        this.onClick = onClick;
        this.fileUrl=file_url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because Android refuses window features once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.simple_dialog);
        ((TextView) findViewById(R.id.title)).setText(title);
        ((TextView) findViewById(R.id.message)).setText(message);
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Intent picMessageIntent = new Intent(Intent.ACTION_SEND);
                picMessageIntent.setType("image/jpeg");
                // The name is resolved under the Pictures directory: a fileUrl of "snap.jpg" gives
                // a file URI for <Pictures>/snap.jpg.
                picMessageIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileUrl)));
                // The chooser makes the user pick the target app every time instead of reusing a
                // default.
                getContext().startActivity(Intent.createChooser(picMessageIntent, "Send your picture using:"));
                if (onClick != null) {
                    // The listener always gets 0 as its which argument, whatever share target is
                    // chosen.
                    onClick.onClick(SimpleAlertDialogSharePicture.this,0);
                }
            }
        });
    }
}
