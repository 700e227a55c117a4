package com.dalteria.myreader.app;

import android.util.Log;

/**
 * App log lines: debug to logcat (which the app also copies to its logcat file), errors through
 * CrashHandler into the console log file.
 */
public class LogHandler {

    private static final String TAG = "MyReader";

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void error(Throwable ex) {
        CrashHandler.getInstance().handleException(ex);
    }
}
