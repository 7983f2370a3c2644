// Stand-in for the quick app engine's update-check schedule: an installed quick app's update check is due
// when none was due for it in the last day.
package org.brivirel.k;

import java.util.HashMap;
import java.util.Map;

public class d {

    private static final long CHECK_INTERVAL_MILLIS = 24 * 60 * 60 * 1000L;
    private static final Map<String, Long> sLastChecks = new HashMap<>();

    public static synchronized boolean b(String pkg) {
        long now = System.currentTimeMillis();
        Long last = sLastChecks.get(pkg);
        if (last != null && now - last < CHECK_INTERVAL_MILLIS) {
            return false;
        }
        sLastChecks.put(pkg, now);
        return true;
    }
}
