package com.googlecode.mp4parser.logging;

import android.util.Log;

/**
 * Routes to android.util.Log under a tag made of the name: debug to Log.d, warn to Log.w and error
 * to Log.e.
 */
public class AndroidLogger extends AbstractLogger {

    private static final String TAG = "isoparser";

    String name;

    public AndroidLogger(String name) {
        this.name = name;
    }

    @Override
    public void debug(String message) {
        Log.d(TAG, name + ":" + message);
    }

    @Override
    public void error(String message) {
        Log.e(TAG, name + ":" + message);
    }

    @Override
    public void warn(String message) {
        Log.w(TAG, name + ":" + message);
    }
}
