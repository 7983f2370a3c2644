// Stand-in for the phone's app-store update component: MzUpdateComponentService's download and install
// requests, answered through the response (download 0 with "apk_path" or 2; install 3 = use the system
// installer, as an app can't install by itself, or 2 when there is no file).
package com.meizu.update.service;

import android.content.Context;
import android.os.Bundle;

import com.meizu.update.PlatformImpl;
import com.meizu.update.UpdateInfo;
import com.meizu.update.iresponse.MzUpdateResponse;

import java.io.File;

public class MzUpdateComponentService {

    public static void requestDownload(Context context, UpdateInfo info, final MzUpdateResponse response) {
        PlatformImpl.downloadByUpdateInfoBase(context, info, null, (code, path) -> {
            Bundle data = new Bundle();
            data.putString("apk_path", path);
            response.onDownloadResult(code, data);
        });
    }

    public static void requestInstall(Context context, UpdateInfo info, String path, MzUpdateResponse response) {
        response.onInstallResult(path != null && new File(path).isFile() ? 3 : 2, null);
    }
}
