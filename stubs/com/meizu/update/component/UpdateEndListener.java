// Stand-in for the phone's app-store update component: end of an update shown to the user (0 the installer
// was started, 1 declined or nothing to update, 2 failure).
package com.meizu.update.component;

public interface UpdateEndListener {

    void onUpdateEnd(int code);
}
