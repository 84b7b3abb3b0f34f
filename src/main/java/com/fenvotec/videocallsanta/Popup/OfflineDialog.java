/*
 * A message dialog with only OK and a fixed no-connection message; OK runs the given listener.
 */
package com.fenvotec.videocallsanta.Popup;

import android.app.Activity;
import android.view.View;

/** Tells that there is no network connection. */
public class OfflineDialog extends MessageDialog {

    public OfflineDialog(Activity activity, View.OnClickListener okListener) {
        super(activity, "No network connection.\nConnect to the internet to watch this episode.", okListener, false);
    }
}
