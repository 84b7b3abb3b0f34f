/*
 * Reads and writes int, string and boolean values in the single app_preferences file; unset keys
 * read 0, "" or false. Writes go through apply(), which updates memory at once and saves to disk
 * in the background, so a read right after a put already sees the new value.
 */
package com.fenvotec.videocallsanta.Data.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's int, string and boolean values, in one preferences file. A string that was never set
 * reads "".
 */
public class PreferenceStore {
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key) {
        return preferences(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return preferences(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return preferences(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }
}
