// Stand-in for the phone's app-store update component: InstallHelper, which hands a downloaded package to
// the system package installer.
package com.meizu.update.install;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.meizu.update.UpdateInfo;

import java.io.File;

public class InstallHelper {

    public static void startSystemInstallActivity(Context context, String path, UpdateInfo info) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (info != null && info.mUpdateUrl != null) {
            intent.putExtra(Intent.EXTRA_ORIGINATING_URI, Uri.parse(info.mUpdateUrl));
        }
        context.startActivity(intent);
    }
}
