package com.meizu.statsapp.v3.gslb.logger;

import android.util.Log;

/**
 * Log output of the GSLB layer under one tag.
 */
public class Logger {
    private static final String TAG = "Gslb";

    /**
     * Every message goes out under the "Gslb" tag, so one logcat filter shows them all.
     */
    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}
