/*
 * Writes error and warning lines under one fixed tag; a null message is logged as "null".
 */
package com.valtavia.library.utils.log;

import android.util.Log;

public class HHLog {
    private static final String TAG = "HHLog";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }
}
