/*
 * Wraps android.util.Log. Each one-argument method forwards to its tagged twin with the fixed tag
 * Syvimex, and each tagged method calls the matching Log level.
 */
package com.syvimex.utils;

import android.util.Log;

/** The log: info, debug, error and warn, each with or without a tag. */
public class SyvimexLog {

    private static final String TAG = "Syvimex";

    public static void info(String message) {
        info(TAG, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void debug(String message) {
        debug(TAG, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String message) {
        error(TAG, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void warn(String message) {
        warn(TAG, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    /**
     * String.valueOf turns a null exception message into "null" before logging. The throwable
     * itself is passed too, so its stack trace is logged.
     */
    public static void error(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
