package com.fenvotec.videocallsanta.log;

import android.util.Log;

/**
 * Passes each message unchanged to android.util.Log: debug logs at DEBUG level, info at INFO level
 * and log at VERBOSE level.
 */
public class AppLog {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.v(tag, msg);
    }
}
