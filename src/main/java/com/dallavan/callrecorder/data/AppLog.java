/*
 * Static logging helpers used across the app. The one-argument forms log under the tag
 * "CallRecorder", the two-argument forms under the tag given by the caller; everything goes to
 * android.util.Log.
 */
package com.dallavan.callrecorder.data;

import android.util.Log;

public class AppLog {
    private static final String TAG = "CallRecorder";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }
}
