// Stand-in for the quick app engine's launch action of the hosting app (derived from its package name).
package org.brivirel.c.b;

import android.content.Context;

public class m {

    public static String a(Context context) {
        return context.getPackageName() + ".action.LAUNCH";
    }
}
