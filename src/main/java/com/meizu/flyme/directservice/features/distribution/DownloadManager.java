package com.meizu.flyme.directservice.features.distribution;

import android.content.Context;
import android.content.SharedPreferences;

import com.meizu.flyme.directservice.common.constants.AppConsts;
import com.meizu.flyme.directservice.common.utils.AppContextUtils;

/**
 * Decides for a launch whether a quick app must be fetched and whether its update check is due.
 */
public class DownloadManager {

    /**
     * 24 h in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long CHECK_UPDATE_INTERVAL = 24 * 60 * 60 * 1000L;

    private static DownloadManager sInstance;

    public static synchronized DownloadManager getInstance() {
        if (sInstance == null) {
            sInstance = new DownloadManager();
        }
        return sInstance;
    }

    /**
     * The app has no usable package: not installed, or an update pending (the engine calls an installed
     * app without pending update or download ready).
     */
    public boolean needDownload(String pkg) {
        return !org.brivirel.distribution.a.a().c(pkg);
    }

    /**
     * An update check of the installed app is due: none in the last day. The time it last said so is kept
     * per package.
     */
    public synchronized boolean needCheckUpdate(String pkg) {
        // Reads the app context, so it must be set before the first call.
        SharedPreferences preferences = AppContextUtils.getAppContext()
                .getSharedPreferences(AppConsts.PREFERENCES_NAME_LOAD, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long lastCheck = preferences.getLong(pkg, 0);
        // A stored 0 means no record, and the check is due. Example: a check at 10:00 and a call
        // at 09:00 the next day are 23 h apart, so not due. A clock moved back gives a negative
        // gap, also not due.
        if (lastCheck > 0 && now - lastCheck < CHECK_UPDATE_INTERVAL) {
            return false;
        }
        // Stored when the check is reported due, not when it finishes, so the next one waits a day
        // either way.
        preferences.edit().putLong(pkg, now).apply();
        return true;
    }
}
