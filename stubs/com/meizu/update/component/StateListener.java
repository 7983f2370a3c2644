// Stand-in for the phone's app-store update component: download and install state of a package.
package com.meizu.update.component;

public interface StateListener {

    int STATE_DOWNLOADING = 1;
    int STATE_DOWNLOADED = 2;
    int STATE_DOWNLOAD_FAILED = 3;
    int STATE_INSTALLING = 4;

    void onStateChanged(String packageName, int state);
}
