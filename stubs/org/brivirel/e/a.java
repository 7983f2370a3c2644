// Stand-in for the quick app engine's package info of a .rpk: its package name and version code.
package org.brivirel.e;

public class a {

    private final String mPackage;
    private final int mVersionCode;

    public a(String pkg, int versionCode) {
        mPackage = pkg;
        mVersionCode = versionCode;
    }

    public String b() {
        return mPackage;
    }

    public int e() {
        return mVersionCode;
    }
}
