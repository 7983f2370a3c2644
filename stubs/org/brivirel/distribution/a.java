// Stand-in for the quick app engine's distribution: its record of installed quick apps, updates asked for,
// downloads started (the store is not here, so they stay pending) and where launches came from.
package org.brivirel.distribution;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class a {

    private static a sInstance;

    private final Map<String, Integer> mInstalledVersions = new HashMap<>();
    private final Map<String, Integer> mRequiredVersions = new HashMap<>();
    private final Map<String, String> mDownloads = new HashMap<>();
    private final Map<String, org.brivirel.i.b> mSources = new HashMap<>();

    public static synchronized a a() {
        if (sInstance == null) {
            sInstance = new a();
        }
        return sInstance;
    }

    /** Whether pkg is installed. */
    public synchronized boolean f(String pkg) {
        return mInstalledVersions.containsKey(pkg);
    }

    /** Whether pkg is installed and ready: no update or download pending. */
    public synchronized boolean c(String pkg) {
        return f(pkg) && !mRequiredVersions.containsKey(pkg) && !mDownloads.containsKey(pkg);
    }

    /** Asks for an update of the installed pkg when its version is below minVersion. */
    public synchronized void a(String pkg, int minVersion) {
        Integer installed = mInstalledVersions.get(pkg);
        if (installed != null && installed < minVersion) {
            mRequiredVersions.put(pkg, minVersion);
        }
    }

    /** Starts a download of pkg from url (null: from the store); it stays pending. */
    public synchronized void a(String url, String pkg, org.brivirel.i.b source) {
        mDownloads.put(pkg, url);
        mSources.put(pkg, source);
    }

    /** Installs a local .rpk; nothing when it can't be read. */
    public synchronized void a(File file) {
        org.brivirel.e.a info = org.brivirel.b.a.b.a(file.getPath());
        if (info == null) {
            return;
        }
        String pkg = info.b();
        mInstalledVersions.put(pkg, info.e());
        mDownloads.remove(pkg);
        Integer required = mRequiredVersions.get(pkg);
        if (required != null && required <= info.e()) {
            mRequiredVersions.remove(pkg);
        }
    }

    /** Records where the launch of pkg came from. */
    public synchronized void a(String pkg, org.brivirel.i.b source) {
        mSources.put(pkg, source);
    }
}
