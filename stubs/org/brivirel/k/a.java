// Stand-in for the quick app engine's caller lookup: the package that started an activity.
package org.brivirel.k;

import android.app.Activity;

public class a {

    public static String a(Activity activity) {
        return activity.getCallingPackage();
    }
}
