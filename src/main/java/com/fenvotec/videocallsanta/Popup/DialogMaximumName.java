/*
 * Shows a fixed message when the name limit is reached; its OK button is the close button and
 * finishes the popup.
 */
package com.fenvotec.videocallsanta.Popup;

import android.os.Bundle;

import com.fenvotec.videocallsanta.R;

/** The 50-name limit is reached: a message and OK. */
public class DialogMaximumName extends ClosablePopup {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPopup(R.layout.popup_maximum_name, R.id.btn_maximum_name_ok);
    }
}
