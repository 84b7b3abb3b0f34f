/*
 * Holds the content URI for alarm data under the app's own authority.
 */
package com.fenvotec.videocallsanta.Alarm;

import android.net.Uri;

public class AlarmContract {

    public static class AlarmContent {
        public static final Uri CONTENT_URI = Uri.parse("content://com.fenvotec.videocallsanta/alarm");
    }
}
