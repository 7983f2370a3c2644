// Stand-in for the phone's app-store update component: end of an install request (0 the system installer
// was started, 2 no file to install).
package com.meizu.update.component;

public interface InstallEndListener {

    void onInstallEnd(int code);
}
