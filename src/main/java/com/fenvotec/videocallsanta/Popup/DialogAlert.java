package com.fenvotec.videocallsanta.Popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.fenvotec.videocallsanta.R;

/**
 * Tells which permission a feature needs. ALERT_NUM: 0 microphone, 1 camera, 2 storage.
 */
public class DialogAlert extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_alert);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        int alertNum = getIntent().getIntExtra("ALERT_NUM", 0);
        TextView messageText = findViewById(R.id.txt_alert_message);
        messageText.setText(getResources().getStringArray(R.array.alert_messages)[alertNum]);

        findViewById(R.id.btn_alert_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
