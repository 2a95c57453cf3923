/*
 * Wraps an AlertDialog built from dialog_progress and keeps a reference to its message TextView.
 * The title is fixed when the dialog is built. setMessage writes to the held TextView whether or
 * not the dialog is showing, and the other methods pass straight through to the AlertDialog.
 */
package com.evmeza.wallpaper.util;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evmeza.wallpaper.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/** A Material dialog with a title, an indeterminate progress indicator and a message line. */
public class Material3ProgressDialog {

    private final AlertDialog dialog;
    private final TextView messageView;

    public Material3ProgressDialog(Activity activity, String title) {
        // A null parent is fine because the builder's setView places the inflated view.
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_progress, null);
        messageView = view.findViewById(R.id.txt_progress_message);
        dialog = new MaterialAlertDialogBuilder(activity).setTitle(title).setView(view).create();
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }
}
