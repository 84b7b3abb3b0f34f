/*
 * Drops repeat clicks: subclasses implement onSafeClick, and onClick forwards a click only when a
 * second has passed since the last accepted one.
 */
package com.fenvotec.videocallsanta;

import android.os.SystemClock;
import android.view.View;

/**
 * Calls onSafeClick for a click, but not for a second click that comes within intervalMillis of
 * the one before.
 */
public abstract class SafeClickListener implements View.OnClickListener {
    private static final long intervalMillis = 1000;
    private long lastClickTime = 0;

    public abstract void onSafeClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // Zero means no click yet. For example, with clicks at 5000 and 5600 ms the second is
        // dropped, and one at 6000 passes; dropped clicks do not move lastClickTime, and
        // elapsedRealtime ignores changes to the wall clock.
        if (lastClickTime != 0 && now - lastClickTime < intervalMillis) {
            return;
        }
        lastClickTime = now;
        onSafeClick(v);
    }
}
