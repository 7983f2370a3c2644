package com.meizu.flyme.directservice.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class AppBuildConfig {

    /**
     * The app's debug flag (android:debuggable) as text; "false" before the app context is set.
     */
    public static String getBuildConfigDebugValue() {
        Context context = AppContextUtils.getAppContext();
        // Read from the running package's ApplicationInfo; a null context gives "false" rather
        // than failing.
        return String.valueOf(context != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }
}
