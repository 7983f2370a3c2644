// Stand-in for the quick app engine's runtime summary: hooks d/e (a quick app's screen starts), f (it stops)
// and a (a launch); each is recorded as "<hook>:<package>" for a reader (a test) to check.
package org.brivirel;

import java.util.ArrayList;
import java.util.List;

public class c_2 {

    private static c_2 sInstance;

    private final List<String> mRecords = new ArrayList<>();

    public static synchronized c_2 a() {
        if (sInstance == null) {
            sInstance = new c_2();
        }
        return sInstance;
    }

    public synchronized void d(String pkg) {
        mRecords.add("d:" + pkg);
    }

    public synchronized void e(String pkg) {
        mRecords.add("e:" + pkg);
    }

    public synchronized void f(String pkg) {
        mRecords.add("f:" + pkg);
    }

    public synchronized void a(String pkg, String path, org.brivirel.i.b source) {
        mRecords.add("a:" + pkg + ":" + path + ":" + source.e());
    }

    public synchronized List<String> records() {
        return new ArrayList<>(mRecords);
    }
}
