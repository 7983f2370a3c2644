package com.meizu.statsapp.v3.gslb.core;

import android.content.Context;

/**
 * Decides whether GslbManager may ask the lookup server at all.
 */
public interface PermissionChecker {
    /**
     * False makes GslbManager.convert return null without asking the lookup server.
     */
    boolean check(Context context);
}
