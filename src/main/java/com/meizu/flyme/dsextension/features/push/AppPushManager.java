package com.meizu.flyme.dsextension.features.push;

import android.app.Activity;

import com.meizu.flyme.directservice.common.utils.Logger;

/**
 * Push for the running quick app. No push service runs here: it holds the running quick app's screen for
 * it and lets go on destroy.
 */
public class AppPushManager {

    private static final String TAG = "AppPushManager";

    private static AppPushManager sInstance;

    private Activity mActivity;

    public static synchronized AppPushManager getInstance() {
        if (sInstance == null) {
            sInstance = new AppPushManager();
        }
        return sInstance;
    }

    public static void init(Activity activity) {
        // One screen at a time: a second init replaces the first.
        getInstance().mActivity = activity;
        Logger.d(TAG, "init " + activity.getComponentName());
    }

    public void onDestroy() {
        // Drops the reference so the destroyed screen can be collected.
        mActivity = null;
    }
}
