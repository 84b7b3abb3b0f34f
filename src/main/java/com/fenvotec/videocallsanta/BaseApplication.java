package com.fenvotec.videocallsanta;

import android.app.Application;

/**
 * The application class. Every screen casts getApplicationContext() to it.
 */
public class BaseApplication extends Application {
}
