/*
 * A message dialog with OK and Cancel; OK runs the given listener, and Cancel closes the dialog.
 */
package com.fenvotec.videocallsanta.Popup;

import android.app.Activity;
import android.view.View;

/** Asks whether to download an episode. */
public class DownloadConfirmDialog extends MessageDialog {

    public DownloadConfirmDialog(Activity activity, String message, View.OnClickListener okListener) {
        super(activity, message, okListener, true);
    }
}
