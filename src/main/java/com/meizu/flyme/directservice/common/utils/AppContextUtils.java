package com.meizu.flyme.directservice.common.utils;

import android.content.Context;

/**
 * Holds the application context, given by the Application at start.
 */
public class AppContextUtils {

    private static Context sAppContext;

    public static void setAppContext(Context context) {
        // Only the application context is kept, so this static reference never holds an activity.
        sAppContext = context.getApplicationContext();
    }

    /**
     * Null until setAppContext has run.
     */
    public static Context getAppContext() {
        return sAppContext;
    }
}
