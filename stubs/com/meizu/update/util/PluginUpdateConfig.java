// Stand-in for the phone's app-store update component: PluginUpdateConfig, the plugin to check and its
// current version.
package com.meizu.update.util;

public class PluginUpdateConfig {

    public final String mPackageName;
    public final int mVersionCode;

    public PluginUpdateConfig(String packageName, int versionCode) {
        mPackageName = packageName;
        mVersionCode = versionCode;
    }
}
