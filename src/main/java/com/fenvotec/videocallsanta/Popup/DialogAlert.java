/*
 * Shows a permission message, picked by the ALERT_NUM extra from the alert_messages array, with a
 * close button.
 */
package com.fenvotec.videocallsanta.Popup;

import android.os.Bundle;
import android.widget.TextView;

import com.fenvotec.videocallsanta.R;

/**
 * Tells which permission a feature needs. ALERT_NUM: 0 microphone, 1 camera, 2 storage.
 */
public class DialogAlert extends ClosablePopup {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPopup(R.layout.popup_alert, R.id.btn_alert_close);

        // A missing extra reads 0, the first message; 2 selects the third entry.
        int alertNum = getIntent().getIntExtra("ALERT_NUM", 0);
        TextView messageText = findViewById(R.id.txt_alert_message);
        messageText.setText(getResources().getStringArray(R.array.alert_messages)[alertNum]);
    }
}
