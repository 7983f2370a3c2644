/*
 * Thin static wrappers over android.util.Log for debug and error output.
 */
package com.meizu.flyme.directservice.common.utils;

import android.util.Log;

public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
