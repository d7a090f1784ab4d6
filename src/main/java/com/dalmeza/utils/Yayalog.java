/*
 * Sends debug messages to logcat under one fixed tag.
 */
package com.dalmeza.utils;

import android.util.Log;

public class Yayalog {
    private static final String TAG = "Yayalog";

    public static void loger(String msg) {
        // String.valueOf turns a null message into "null".
        Log.d(TAG, String.valueOf(msg));
    }
}
