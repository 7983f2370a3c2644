// Stand-in for the phone's app-store update component: MzUpdateComponentTracker, which keeps the visible
// activity so that an update can be shown on it.
package com.meizu.update.component;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

public class MzUpdateComponentTracker {

    private static WeakReference<Activity> sVisible = new WeakReference<>(null);

    public static void onStart(Activity activity) {
        sVisible = new WeakReference<>(activity);
    }

    public static void onStop(Activity activity) {
        if (sVisible.get() == activity) {
            sVisible = new WeakReference<>(null);
        }
    }

    /** The context itself when it is an activity, else the visible activity (null when none). */
    public static Activity activityFor(Context context) {
        return context instanceof Activity ? (Activity) context : sVisible.get();
    }
}
