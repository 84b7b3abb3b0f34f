package com.fenvotec.videocallsanta.Popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

/**
 * Asks whether to download an episode. OK calls the listener, which dismisses the dialog itself;
 * Cancel only closes it.
 */
public class DownloadConfirmDialog {

    private final AlertDialog dialog;
    private final View.OnClickListener okListener;

    public DownloadConfirmDialog(Activity activity, String message, View.OnClickListener okListener) {
        this.okListener = okListener;
        dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .setNegativeButton("Cancel", null)
                .create();
    }

    public void show() {
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(okListener);
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
