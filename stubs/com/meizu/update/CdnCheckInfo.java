// Stand-in for the phone's app-store update component: CdnCheckInfo, the download (CDN) urls of the
// packages of a CDN check that have a newer published version.
package com.meizu.update;

import java.util.HashMap;

public class CdnCheckInfo {

    /** package name -> url of its newer published package */
    public final HashMap<String, String> mCdnUrls = new HashMap<>();
}
