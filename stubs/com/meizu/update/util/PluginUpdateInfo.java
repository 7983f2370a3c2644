// Stand-in for the phone's app-store update component: PluginUpdateInfo, the answer of a plugin check.
package com.meizu.update.util;

import com.meizu.update.UpdateInfo;

public class PluginUpdateInfo extends UpdateInfo {
}
