/*
 * Answers every permission check with the fixed value given to its constructor, whatever the
 * context.
 */
package com.meizu.statsapp.v3.gslb.core;

import android.content.Context;

/**
 * Always allows or always refuses.
 */
public class SimplePermissionChecker implements PermissionChecker {
    private boolean mPass;

    public SimplePermissionChecker(boolean pass) {
        mPass = pass;
    }

    @Override
    public boolean check(Context context) {
        return mPass;
    }
}
