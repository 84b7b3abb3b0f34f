/*
 * Its constructor takes a context and keeps nothing, so it holds no state.
 */
package com.fenvotec.videocallsanta.Data;

import android.content.Context;

/**
 * The purchase screens' local store. They construct it and call nothing else on it.
 */
public class AppDataStore {

    public AppDataStore(Context context) {
    }
}
