package com.syvimex.utils;

import android.util.Log;

/** The log: a info, b debug, c error, d warning; each with or without a tag. */
public class b {

    private static final String TAG = "Syvimex";

    public static void a(String message) {
        a(TAG, message);
    }

    public static void a(String tag, String message) {
        Log.i(tag, message);
    }

    public static void b(String message) {
        b(TAG, message);
    }

    public static void b(String tag, String message) {
        Log.d(tag, message);
    }

    public static void c(String message) {
        c(TAG, message);
    }

    public static void c(String tag, String message) {
        Log.e(tag, message);
    }

    public static void d(String message) {
        d(TAG, message);
    }

    public static void d(String tag, String message) {
        Log.w(tag, message);
    }

    public static void a(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
