/*
 * Stores the path and length of the recording chosen on the main screen in PreferenceStore, where
 * later screens read them back.
 */
package com.fenvotec.videocallsanta.Alarm;

import android.content.Context;

import com.fenvotec.videocallsanta.Data.preference.PreferenceStore;

import java.util.Locale;

/**
 * The recording that PopupQuality renders: its path and length, set by the main screen's
 * recordings list.
 */
public class VideoInfo {

    public static void set(Context context, String inputPath, int seconds) {
        PreferenceStore.putString(context, "VIDEO_INPUT_PATH", inputPath);
        PreferenceStore.putInt(context, "VIDEO_DURATION", seconds);
    }

    public static String getInputPath(Context context) {
        return PreferenceStore.getString(context, "VIDEO_INPUT_PATH");
    }

    /**
     * The length as mm:ss.
     */
    public static String getDuration(Context context) {
        // Example: 125 stored seconds gives "02:05", and nothing stored reads 0 and gives "00:00";
        // Locale.US keeps the digits ASCII.
        int seconds = PreferenceStore.getInt(context, "VIDEO_DURATION");
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
