/*
 * Base class for the small popup activities: showPopup gives a title-less window on a transparent
 * background and makes one button finish the popup. Subclasses call it from onCreate before
 * finding their own views.
 */
package com.fenvotec.videocallsanta.Popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

/**
 * A title-less popup on a transparent window, whose close button finishes it.
 */
public class ClosablePopup extends Activity {

    protected void showPopup(int layout, int closeButton) {
        // requestWindowFeature must come before setContentView, because the platform rejects it
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        findViewById(closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
