/*
 * Quick-app launcher activity built on LauncherActivity. Its lifecycle hooks set up and tear down
 * the statistics and push managers, and report start and stop of the current package to c_2. The
 * static launch packs package, path, source, URL and minimum version into an intent whose action
 * comes from m.a, and hands it to org.brivirel.d.c.a. MzClient responds to that action or to the
 * sodajs launch action. Its launch fills in missing source info, may start a download or install
 * through the distribution object, sets APP_STATUS from distribution and download state, and
 * starts the activity.
 */
package com.meizu.flyme.directservice.features.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.TextUtils;

import com.meizu.flyme.directservice.R;
import com.meizu.flyme.directservice.common.statistics.MzPlatformStatisticsManager;
import com.meizu.flyme.directservice.common.utils.reflection.FlymePackageManager_R;
import com.meizu.flyme.directservice.features.distribution.DownloadManager;
import com.meizu.flyme.dsextension.features.push.AppPushManager;

import java.io.File;

import org.brivirel.LauncherActivity;
import org.brivirel.c.b.m;
import org.brivirel.c_2;
import org.brivirel.features.service.wxpay.h;

public class MzLauncherActivity extends LauncherActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Statistics are initialized before super.onCreate, so they exist while the base class
        // creates itself.
        MzPlatformStatisticsManager.init(getApplicationContext());
        super.onCreate(savedInstanceState);
        AppPushManager.init(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppPushManager.getInstance().onDestroy();

        // Teardown runs after super.onDestroy: push manager, h.b, the rpk state flag set to false,
        // then statistics.
        h.b();
        FlymePackageManager_R.setRpkState(false);
        MzPlatformStatisticsManager.getInstance().onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        String summaryTag = getPackage();
        c_2.a().d(summaryTag);
        c_2.a().e(summaryTag);
    }

    @Override
    protected void onStop() {
        super.onStop();
        String summaryTag = getPackage();
        c_2.a().f(summaryTag);
    }

    /**
     * Factory that supplies MzClient as the launcher client.
     */
    public static org.brivirel.d.c.a getLauncherClient(Context context) {
        return new MzClient(context);
    }

    public static void launch(Context context, String pkg, String path, org.brivirel.i.b sourceInfo, String uri, int minVersion) {
        Intent intent = new Intent(m.a(context));
        intent.putExtra("EXTRA_APP", pkg);
        intent.putExtra("EXTRA_PATH", path);
        // The source is stored as the string form of sourceInfo.e(), and MzClient.launch parses it
        // back with b.c. sourceInfo must not be null.
        intent.putExtra("EXTRA_SOURCE", sourceInfo.e().toString());
        intent.putExtra("EXTRA_URL", uri);
        intent.putExtra("EXTRA_VERSION", minVersion);
        org.brivirel.d.c.a(context, intent);
    }

    private static class MzClient extends LauncherActivity.b {

        private Context mApplicationContext;

        public MzClient(Context context) {
            super(context);
            mApplicationContext = context;
        }

        @Override
        public boolean respond(Intent intent) {
            // Accepts either the action built by m.a for this context or the fixed sodajs launch
            // action.
            return m.a(mApplicationContext).equals(intent.getAction())
                    || "org.sodajs.action.LAUNCH".equals(intent.getAction());
        }

        @Override
        public void launch(Context context, Intent intent) {
            Bundle transitions = null;
            // From an Activity, source info is filled with the calling package only when
            // EXTRA_SOURCE is missing. From any other context, NEW_TASK is required to start an
            // activity and a custom open animation is attached, but the source is left as given.
            if (context instanceof Activity) {
                if (TextUtils.isEmpty(intent.getStringExtra("EXTRA_SOURCE"))) {
                    String callingPkg = org.brivirel.k.a.a((Activity) context);
                    org.brivirel.i.b sourceInfo = new org.brivirel.i.b();
                    sourceInfo.a(callingPkg);
                    intent.putExtra("EXTRA_SOURCE", sourceInfo.e().toString());
                }
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                transitions = ActivityOptionsCompat
                        .makeCustomAnimation(context, R.anim.activity_open_enter, R.anim.activity_open_exit).toBundle();
            }
            String pkg = intent.getStringExtra("EXTRA_APP");
            String path = intent.getStringExtra("EXTRA_PATH");
            org.brivirel.i.b sourceInfo = org.brivirel.i.b.c(intent.getStringExtra(
                    "EXTRA_SOURCE"));
            int minVersion = intent.getIntExtra("EXTRA_VERSION", 0);
            org.brivirel.distribution.a distribution = org.brivirel.distribution.a.a();
            // When f(pkg) holds, a(pkg, minVersion) runs for a positive minVersion, or for 0 when
            // k.d.b(pkg) is true. For example, 5 triggers it, 0 depends on k.d.b, and -1 never
            // does.
            if (distribution.f(pkg)) {
                if (minVersion > 0 ||
                        (minVersion == 0 && org.brivirel.k.d.b(pkg))) {
                    distribution.a(pkg, minVersion);
                }
            }
            // APP_STATUS: 4 可直接启动, 6 需检查更新, 3 下载完成, 2 下载中
            if (distribution.c(pkg)) {
                // When c(pkg) is true, the app can start directly.
                intent.putExtra("APP_STATUS", 4);

            } else {
                String uri = intent.getStringExtra("EXTRA_URL");
                // APP_STATUS is set only when a download is needed; otherwise the intent carries
                // no status at all.
                if (DownloadManager.getInstance().needDownload(pkg)) {

                            if (!TextUtils.isEmpty(uri)) {
                                Uri jsonUri = Uri.parse(uri);
                                // An http or https URL goes to a(uri, pkg, source). A file URL
                                // passes the file and then calls a(pkg, source). Any other scheme
                                // does nothing, and an empty URL passes null.
                                if("http".equals(jsonUri.getScheme())||"https".equals(jsonUri.getScheme())) {
                                    distribution.a(uri, pkg, sourceInfo);
                                } else if("file".equals(jsonUri.getScheme()))
                                {
                                    distribution.a(new File(Uri.parse(uri).getPath()));
                                    distribution.a(pkg, sourceInfo);
                                }
                            }
                            else {
                                distribution.a(null, pkg, sourceInfo);
                            }

                    // f(pkg) is checked again after the calls above. Status 6 means an update
                    // check is needed, 3 means the download is complete, and 2 means f is still
                    // false.
                    if (distribution.f(pkg)) {
                        if (DownloadManager.getInstance().needCheckUpdate(pkg)) {
                            intent.putExtra("APP_STATUS", 6);
                        } else {
                            intent.putExtra("APP_STATUS", 3);
                        }
                    } else {
                        intent.putExtra("APP_STATUS", 2);
                    }
                }
            }
            // Records package, path and source with c_2 before starting. Transitions stay null for
            // an Activity caller.
            c_2.a().a(pkg, path, sourceInfo);
            context.startActivity(intent, transitions);
        }
    }
}
