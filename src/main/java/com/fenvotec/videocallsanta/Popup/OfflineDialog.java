package com.fenvotec.videocallsanta.Popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

/** Tells that there is no network connection. OK calls the listener, which dismisses it. */
public class OfflineDialog {

    private final AlertDialog dialog;
    private final View.OnClickListener okListener;

    public OfflineDialog(Activity activity, View.OnClickListener okListener) {
        this.okListener = okListener;
        dialog = new AlertDialog.Builder(activity)
                .setMessage("No network connection.\nConnect to the internet to watch this episode.")
                .setPositiveButton("OK", null)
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
