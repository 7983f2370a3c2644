/*
 * Throttles update checks by keeping the time of the last app check and the last plugin check in
 * the preferences from UpdatePushManager.getPreference. Callers ask needCheck or
 * needCheckForPlugin before checking and call the matching mark method afterwards to stamp the
 * current time. Clearing writes zero, so the next needCheck returns true.
 */
package com.meizu.update.check;

import android.content.Context;
import android.content.SharedPreferences;

import com.meizu.update.push.UpdatePushManager;

public class CheckInterval {
    private static final String PRE_KEY_CHECK_UPDATE_TIME = "check_update_time";

    /**
     * 24*60*60*1000 = 86,400,000 ms, one day; the product fits in an int before widening to long.
     */
    private static final long UPDATE_CHECK_INTERVAL = 24 * 60 * 60 * 1000;

    public static final String PRI_KEY_PLUGIN_CHECK_UPDATE_TIME = "plugin_check_update_time";
    private static final long PLUGIN_UPDATE_CHECK_INTERVAL = 24 * 60 * 60 * 1000;

    /**
     * A stored time of zero or less means never checked or cleared, so check now. A non-positive
     * interval falls back to one day: a last check 25 hours ago gives 90,000,000 > 86,400,000, so
     * true. Math.abs also counts a stored time ahead of the clock as elapsed.
     */
    public static final boolean needCheck(Context context, long interval) {
        long lastCpt = getLastCheckUpdateTime(context);
        if (lastCpt > 0) {
            long now = System.currentTimeMillis();
            if (interval <= 0) {
                interval = UPDATE_CHECK_INTERVAL;
            }
            return (Math.abs(now - lastCpt) > interval);
        }
        return true;
    }

    public static final long getLastCheckUpdateTime(Context context) {
        long lastCpt = 0;
        SharedPreferences preferences = UpdatePushManager.getPreference(context);
        // Without preferences, 0 is returned and read as never checked.
        if (preferences != null) {
            lastCpt = preferences.getLong(PRE_KEY_CHECK_UPDATE_TIME, 0);
        }
        return lastCpt;
    }

    public static final void markLastCheckUpdateTime(Context context) {
        markLastCheckUpdateTime(context, System.currentTimeMillis());
    }

    private static final void markLastCheckUpdateTime(Context context, long cuTime) {
        SharedPreferences preferences = UpdatePushManager.getPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(PRE_KEY_CHECK_UPDATE_TIME, cuTime);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    public static final void clearLastCheckUpdateTime(Context context) {
        markLastCheckUpdateTime(context, 0);
    }

    public static final long getLastPluginCheckUpdateTime(Context context) {
        long lastCpt = 0;
        SharedPreferences preferences = UpdatePushManager.getPreference(context);
        if (preferences != null) {
            lastCpt = preferences.getLong(PRI_KEY_PLUGIN_CHECK_UPDATE_TIME, 0);
        }
        return lastCpt;
    }

    /**
     * Same rule as needCheck, but uses the plugin key and its own one-day default.
     */
    public static final boolean needCheckForPlugin(Context context, long interval) {
        boolean needCheck = true;
        long lastCpt = getLastPluginCheckUpdateTime(context);
        if (lastCpt > 0) {
            long now = System.currentTimeMillis();
            if (interval <= 0) {
                interval = PLUGIN_UPDATE_CHECK_INTERVAL;
            }
            needCheck = (Math.abs(now - lastCpt) > interval);
        }
        return needCheck;
    }

    public static final void markLastPluginCheckUpdateTime(Context context) {
        SharedPreferences preferences = UpdatePushManager.getPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(PRI_KEY_PLUGIN_CHECK_UPDATE_TIME, System.currentTimeMillis());
        editor.apply();
    }

}
