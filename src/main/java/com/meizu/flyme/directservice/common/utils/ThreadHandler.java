package com.meizu.flyme.directservice.common.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the main thread, where dialogs may be shown.
 */
public class ThreadHandler {

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns at once; the runnable runs later on the main thread, even when called from it.
     */
    public static void post(Runnable runnable) {
        sHandler.post(runnable);
    }
}
