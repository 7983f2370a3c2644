// Stand-in for the phone's app-store update component: PlatformImpl, the entry points behind MzUpdatePlatform.
// Every answer comes from a small catalog of published versions, filled by publish(...) (or by an update
// push), compared with the version the PackageManager gives for the installed package. The catalog answers
// at once, so a check's timeout never runs out; apk signatures are not checked (nothing to check against).
package com.meizu.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.meizu.update.check.CheckInterval;
import com.meizu.update.component.CheckListener;
import com.meizu.update.component.DownloadEndListener;
import com.meizu.update.component.InstallEndListener;
import com.meizu.update.component.MzUpdateComponentTracker;
import com.meizu.update.component.PluginCheckListener;
import com.meizu.update.component.StateListener;
import com.meizu.update.component.UpdateEndListener;
import com.meizu.update.install.InstallHelper;
import com.meizu.update.push.UpdatePushManager;
import com.meizu.update.util.PluginUpdateConfig;
import com.meizu.update.util.PluginUpdateInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlatformImpl {

    private static final String TAG = "PlatformImpl";
    private static final String PRE_KEY_PUSH = "push_";
    private static final String PRE_KEY_PUSH_PING_TIME = "push_ping_time";
    private static final String EXTRA_PUSH_MESSAGE = "message";

    private static final Map<String, UpdateInfo> sCatalog = new HashMap<>();
    private static final List<StateListener> sStateListeners = new CopyOnWriteArrayList<>();

    /**
     * Publishes a version of a package (replacing the one published before): the catalog the checks answer from.
     */
    public static void publish(String packageName, int versionCode, String versionName, String description,
            String packageUrl) {
        UpdateInfo info = new UpdateInfo();
        info.mPackageName = packageName;
        info.mVersionCode = versionCode;
        info.mVersionName = versionName;
        info.mVersionDesc = description;
        info.mUpdateUrl = packageUrl;
        synchronized (sCatalog) {
            sCatalog.put(packageName, info);
        }
    }

    /** Fills info from the catalog; an update exists when the package is installed and a newer version published. */
    private static <T extends UpdateInfo> T answer(String packageName, int installedCode, T info) {
        synchronized (sCatalog) {
            UpdateInfo published = sCatalog.get(packageName);
            info.mPackageName = packageName;
            if (published != null) {
                info.mVersionCode = published.mVersionCode;
                info.mVersionName = published.mVersionName;
                info.mVersionDesc = published.mVersionDesc;
                info.mUpdateUrl = published.mUpdateUrl;
                info.mExistsUpdate = installedCode >= 0 && published.mVersionCode > installedCode;
            }
        }
        return info;
    }

    /** The installed version code, -1 when the package is not installed. */
    private static int installedVersion(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static void checkUpdate(Context context, CheckListener listener, long timeOut, boolean manual) {
        if (!manual && !CheckInterval.needCheck(context, 0)) {
            listener.onCheckEnd(1, null);
            return;
        }
        int installed = installedVersion(context, context.getPackageName());
        if (installed < 0) {
            listener.onCheckEnd(2, null);
            return;
        }
        if (!manual) {
            CheckInterval.markLastCheckUpdateTime(context);
        }
        listener.onCheckEnd(0, answer(context.getPackageName(), installed, new UpdateInfo()));
    }

    public static void checkUpdateBlockUi(final Activity activity, final UpdateEndListener listener, String plt,
            long timeOut) {
        checkUpdate(activity, (code, info) -> {
            if (code == 0 && info.mExistsUpdate) {
                displayUpdateInfo(activity, listener, info);
            } else if (listener != null) {
                listener.onUpdateEnd(code == 0 ? 1 : code);
            }
        }, timeOut, true);
    }

    public static void displayUpdateInfo(Activity activity, UpdateEndListener listener, UpdateInfo info) {
        displayUpdateInfo(activity, listener, info, false, false);
    }

    public static UcDisplayDialog displayUpdateInfo(Context context, UpdateEndListener listener, UpdateInfo info,
            boolean systemAlert, boolean manual) {
        return displayUpdateInfo(context, listener, info, systemAlert, manual, null, null);
    }

    /**
     * Shows the new version (on the activity, or as a system alert window); its positive button downloads and
     * installs it. A manual display must be answered by a button. Null when there is nothing or nowhere to show.
     */
    public static UcDisplayDialog displayUpdateInfo(Context context, final UpdateEndListener listener,
            final UpdateInfo info, boolean systemAlert, boolean manual, String customTitle, String customTips) {
        Context host = systemAlert ? context.getApplicationContext() : MzUpdateComponentTracker.activityFor(context);
        if (info == null || !info.mExistsUpdate || host == null) {
            return null;
        }
        final Context appContext = context.getApplicationContext();
        AlertDialog dialog = new AlertDialog.Builder(host)
                .setTitle(customTitle != null ? customTitle : info.mVersionName)
                .setMessage(customTips != null ? customTips : info.mVersionDesc)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    String path = download(appContext, info, null);
                    boolean started = path != null && install(appContext, info, path);
                    if (listener != null) {
                        listener.onUpdateEnd(started ? 0 : 2);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (d, which) -> {
                    if (listener != null) {
                        listener.onUpdateEnd(1);
                    }
                })
                .setCancelable(!manual)
                .create();
        if (systemAlert) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        dialog.show();
        return new UcDisplayDialog(dialog);
    }

    /** Records the context's package as registered for update pushes. */
    public static void checkAndRegisterPush(Context context) {
        SharedPreferences preferences = UpdatePushManager.getPreference(context);
        if (!preferences.contains(PRE_KEY_PUSH + context.getPackageName())) {
            preferences.edit().putString(PRE_KEY_PUSH + context.getPackageName(), context.getPackageName()).apply();
        }
    }

    public static boolean registerPushMulti(Context context, HashMap<PackageInfo, String> info) {
        if (info == null || info.isEmpty()) {
            return false;
        }
        SharedPreferences.Editor editor = UpdatePushManager.getPreference(context).edit();
        for (Map.Entry<PackageInfo, String> entry : info.entrySet()) {
            if (TextUtils.isEmpty(entry.getValue())) {
                return false;
            }
            editor.putString(PRE_KEY_PUSH + entry.getKey().packageName, entry.getValue());
        }
        editor.apply();
        return true;
    }

    public static void handlePushRegister(Context context) {
        UpdatePushManager.getPreference(context).edit()
                .putLong(PRE_KEY_PUSH_PING_TIME, System.currentTimeMillis()).apply();
    }

    /**
     * A push message carrying an update of a registered package (JSON: package, versionCode, versionName,
     * description, url) publishes it. Whether it was one.
     */
    public static boolean handlePushMsg(Context context, String msg) {
        if (msg == null) {
            return false;
        }
        try {
            JSONObject update = new JSONObject(msg);
            String packageName = update.getString("package");
            if (!UpdatePushManager.getPreference(context).contains(PRE_KEY_PUSH + packageName)) {
                return false;
            }
            publish(packageName, update.getInt("versionCode"), update.optString("versionName"),
                    update.optString("description"), update.getString("url"));
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public static boolean handlePushMsg(Context context, Intent intent) {
        return intent != null && handlePushMsg(context, intent.getStringExtra(EXTRA_PUSH_MESSAGE));
    }

    public static void downloadByUpdateInfo(Context context, UpdateInfo info, DownloadEndListener listener,
            boolean validateSign) {
        downloadByUpdateInfoBase(context, info, null, listener);
    }

    /** Copies the file the info's url names to path (null: the cache). */
    public static void downloadByUpdateInfoBase(Context context, UpdateInfo info, String path,
            DownloadEndListener listener) {
        String file = info == null ? null : download(context, info, path);
        listener.onDownloadEnd(file != null ? 0 : 2, file);
    }

    public static void downloadByPluginUpdateInfo(Context context, PluginUpdateInfo info,
            DownloadEndListener listener) {
        downloadByUpdateInfoBase(context, info, null, listener);
    }

    private static String download(Context context, UpdateInfo info, String path) {
        File target = path != null ? new File(path) : new File(context.getCacheDir(), info.mPackageName + ".apk");
        notifyState(info.mPackageName, StateListener.STATE_DOWNLOADING);
        try (InputStream in = new URL(info.mUpdateUrl).openStream();
                OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            Log.e(TAG, "download " + info.mUpdateUrl, e);
            target.delete();
            notifyState(info.mPackageName, StateListener.STATE_DOWNLOAD_FAILED);
            return null;
        }
        notifyState(info.mPackageName, StateListener.STATE_DOWNLOADED);
        return target.getPath();
    }

    /**
     * Starts the system installer on the file; the installed version is then the PackageManager's, so
     * updateCur needs no record here.
     */
    public static void installByUpdateInfo(Context context, UpdateInfo info, String path,
            InstallEndListener listener, boolean updateCur) {
        boolean started = install(context, info, path);
        if (listener != null) {
            listener.onInstallEnd(started ? 0 : 2);
        }
    }

    private static boolean install(Context context, UpdateInfo info, String path) {
        if (path == null || !new File(path).isFile()) {
            return false;
        }
        notifyState(info.mPackageName, StateListener.STATE_INSTALLING);
        InstallHelper.startSystemInstallActivity(context, path, info);
        return true;
    }

    public static void registerStateListener(Context context, StateListener stateListener) {
        sStateListeners.add(stateListener);
    }

    public static void unRegisterStateListener(Context context, StateListener stateListener) {
        sStateListeners.remove(stateListener);
    }

    private static void notifyState(String packageName, int state) {
        for (StateListener listener : sStateListeners) {
            listener.onStateChanged(packageName, state);
        }
    }

    /** A daily plugin check (CheckInterval's plugin time) against the plugin's given version. */
    public static void checkUpdateForPlugin(Context context, PluginCheckListener listener, PluginUpdateConfig config) {
        if (!CheckInterval.needCheckForPlugin(context, 0)) {
            listener.onCheckEnd(1, null);
            return;
        }
        CheckInterval.markLastPluginCheckUpdateTime(context);
        listener.onCheckEnd(0, answer(config.mPackageName, config.mVersionCode, new PluginUpdateInfo()));
    }

    public static List<UpdateInfo> checkUpdateMulti(Context context, List<String> packageNames) {
        List<UpdateInfo> result = new ArrayList<>();
        for (String packageName : packageNames) {
            result.add(answer(packageName, installedVersion(context, packageName), new UpdateInfo()));
        }
        return result;
    }

    public static List<UpdateInfo> checkUpdateMultiBase(Context context, List<PackageInfo> packageInfos) {
        List<UpdateInfo> result = new ArrayList<>();
        for (PackageInfo packageInfo : packageInfos) {
            result.add(answer(packageInfo.packageName, packageInfo.versionCode, new UpdateInfo()));
        }
        return result;
    }

    public static CdnCheckInfo checkCdn(Context context, List<PackageInfo> packageInfos) {
        CdnCheckInfo cdnCheckInfo = new CdnCheckInfo();
        for (UpdateInfo info : checkUpdateMultiBase(context, packageInfos)) {
            if (info.mExistsUpdate) {
                cdnCheckInfo.mCdnUrls.put(info.mPackageName, info.mUpdateUrl);
            }
        }
        return cdnCheckInfo;
    }
}
