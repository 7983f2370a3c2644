// Stand-in for the phone's app-store update component: the plugin check callback (codes as CheckListener).
package com.meizu.update.component;

import com.meizu.update.util.PluginUpdateInfo;

public interface PluginCheckListener {

    void onCheckEnd(int code, PluginUpdateInfo info);
}
