/*
 * Wraps an AlertDialog built once in the constructor; show() attaches the OK listener, and
 * dismiss() closes the dialog.
 */
package com.fenvotec.videocallsanta.Popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

/**
 * A plain dialog with a message, OK and, if asked for, Cancel. OK calls the listener, which
 * dismisses the dialog itself; Cancel only closes it.
 */
public class MessageDialog {

    private final AlertDialog dialog;
    private final View.OnClickListener okListener;

    MessageDialog(Activity activity, String message, View.OnClickListener okListener, boolean withCancel) {
        this.okListener = okListener;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", null);
        if (withCancel) {
            builder.setNegativeButton("Cancel", null);
        }
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
        // getButton returns the button only after show(), so this line must follow it; the
        // listener replaces the default action that would dismiss.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(okListener);
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
