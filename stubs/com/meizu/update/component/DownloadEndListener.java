// Stand-in for the phone's app-store update component: end of a download (0 with the file's path, 2 failure).
package com.meizu.update.component;

public interface DownloadEndListener {

    void onDownloadEnd(int code, String path);
}
