package com.meizu.flyme.directservice.common.utils.reflection;

import android.content.pm.PackageManager;

import com.meizu.flyme.directservice.common.utils.AppContextUtils;
import com.meizu.flyme.directservice.common.utils.Logger;

import java.lang.reflect.Method;

/**
 * Reaches the system package manager's quick app state by reflection.
 */
public class FlymePackageManager_R {

    private static final String TAG = "FlymePackageManager_R";

    /**
     * Tells the system's package manager whether a quick app runs; where the system lacks it, logs and does
     * nothing.
     */
    public static void setRpkState(boolean running) {
        // Needs AppContextUtils set first; this line is outside the try, so a missing context
        // throws.
        PackageManager packageManager = AppContextUtils.getAppContext().getPackageManager();
        try {
            // Looked up on the runtime class, because the method exists only on some systems'
            // package manager.
            Method method = packageManager.getClass().getMethod("setRpkState", boolean.class);
            method.invoke(packageManager, running);
        } catch (NoSuchMethodException e) {
            Logger.d(TAG, "setRpkState: not supported by this system");
        } catch (Exception e) {
            // Any other failure, including one thrown by the method itself, is logged and ignored.
            Logger.e(TAG, "setRpkState failed", e);
        }
    }
}
