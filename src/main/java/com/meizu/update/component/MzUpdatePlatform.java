package com.meizu.update.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.meizu.update.CdnCheckInfo;
import com.meizu.update.PlatformImpl;
import com.meizu.update.UcDisplayDialog;
import com.meizu.update.UpdateInfo;
import com.meizu.update.util.PluginUpdateConfig;
import com.meizu.update.util.PluginUpdateInfo;

import java.util.HashMap;
import java.util.List;

/**
 * Interface of MzUpdate-sdk. You can use following class to check and install
 * update info.
 * 
 */
public class MzUpdatePlatform {

    /**
     * @param activity
     * @param listener
     *           - update callback listener.
     * @param plt
     */
    @Deprecated
    public static void updateBlockUi(Activity activity, UpdateEndListener listener, String plt) {
        // -1 is passed as the fourth argument, the same value the checkUpdate overloads use as
        // their timeout.
        PlatformImpl.checkUpdateBlockUi(activity, listener, plt,-1);
    }

    /**
     * check if has update info.
     * @param context
     * @param listener - to callback when check end.
     */
    public static void checkUpdate(Context context, CheckListener listener) {
        // -1 with false is the default automatic check. The same arguments are used by the
        // deprecated checkUpdateMandatory, so that method is not stricter than this one.
        PlatformImpl.checkUpdate(context, listener, -1, false);
    }

    /**
     * 强制检查更新
     * @param context
     * @param listener
     */
    @Deprecated
    public static void checkUpdateMandatory(Context context, CheckListener listener) {
        PlatformImpl.checkUpdate(context, listener, -1, false);
    }

    /**
     * 强制检查更新
     * @param context
     * @param listener
     * @param timeOut - 局部超时时间，ms
     */
    @Deprecated
    public static void checkUpdateMandatory(Context context, CheckListener listener, long timeOut) {
        // Same call as checkUpdate with a timeout. Only the name differs.
        PlatformImpl.checkUpdate(context, listener, timeOut, false);
    }

    /**
     * check if has update info.
     * @param context
     * @param listener - to callback when check end.
     * @param timeOut - 局部超时时间
     */
    public static void checkUpdate(Context context, CheckListener listener, long timeOut) {
        PlatformImpl.checkUpdate(context, listener, timeOut, false);
    }

    /**
     * 强制检查更新
     * @param context
     * @param listener
     */
    public static void checkUpdateManual(Context context, CheckListener listener) {
        // A timeout of 1 and true as the last argument set this call apart from the automatic
        // checks. The other checkUpdate variants all pass false.
        PlatformImpl.checkUpdate(context, listener, 1, true);
    }

    /**
     * start activity to show detail update info. choose download, commend or ignore to update.
     *
     * @param activity - the activity to show update info.
     * @param updateInfo - check output.
     */
    public static void displayUpdateInfo(Activity activity, UpdateInfo updateInfo) {
        // The null second argument is passed by every display method in this class.
        PlatformImpl.displayUpdateInfo(activity, null, updateInfo);
    }

    /**
     * manual start up update page, forbidden ignore version.
     * @param activity - the activity to show update info.
     * @param updateInfo - check output.
     */
    public static boolean displayUpdateInfoManual(Activity activity, UpdateInfo updateInfo) {
        // The two flags here are false then true, the reverse of the system alert variants. The
        // result is true only when a dialog object came back.
        return PlatformImpl.displayUpdateInfo(activity, null, updateInfo, false, true) != null;
    }

    /**
     * manual start up update page, forbidden ignore version.
     * @param activity - the activity to show update info.
     * @param updateInfo - check output.
     * @param customTitle - custom title, show last version
     * @param customTips - custom tips, show last content
     */
    public static boolean displayCustomUpdateInfo(Activity activity, UpdateInfo updateInfo, String customTitle, String customTips) {
        // Same flags as displayUpdateInfoManual. The custom title and tips are passed on
        // unchanged.
        return PlatformImpl.displayUpdateInfo(activity, null, updateInfo, false, true, customTitle, customTips) != null;
    }

    /**
     * show update page use system alert api(it's baker than activity, to avoid leak by use alert, must call dismiss when finish).
     *
     * @param context - context
     * @param updateInfo - check output.
     * @return - return dialog of alert, once close destroy, must dismiss
     */
    public static UcDisplayDialog displayUpdateInfoSystemAlert(Context context, UpdateInfo updateInfo) {
        // The caller owns the returned dialog and must dismiss it. An alert shown this way is not
        // bound to an activity's lifetime, so leaving it open leaks it.
        return PlatformImpl.displayUpdateInfo(context, null, updateInfo, true, false);
    }

    /**
     * Same call as displayUpdateInfoSystemAlert, but it drops the returned dialog. The caller
     * cannot dismiss it later.
     */
    public static void displayUpdateInfoSysAlert(Context context, UpdateInfo updateInfo) {
        PlatformImpl.displayUpdateInfo(context, null, updateInfo, true, false);
    }

    /**
     * register pushId
     *
     * @param context - context
     */
    public static final void checkAndRegisterPush(Context context) {
        PlatformImpl.checkAndRegisterPush(context);
    }

    /**
     * Convert push-message of updating info into {@link UpdateInfo}
     * instance.
     *
     * @param context
     * @param msg - push-message of PlatformImpl
     */
    public static final boolean handlePushMsg(Context context, String msg) {
        return PlatformImpl.handlePushMsg(context, msg);
    }

    /**
     * Intent form of handlePushMsg. It returns the platform's result as is.
     */
    public static final boolean handlePushMsg(Context context, Intent intent) {
        return PlatformImpl.handlePushMsg(context, intent);
    }

    /**
     * Send ping know the server the device is still valid. The server decide period time;
     * This operation is recommended in the application onCreate call.
     * @param context - context
     */
    public static final void handlePushRegister(Context context) {
        PlatformImpl.handlePushRegister(context);
    }

    /**
     * Download resource specified in UpdateInfo instance.
     *
     * @param context
     * @param updateInfo
     * @param listener - callback
     */
    public static final void downloadByUpdateInfo(final Context context, final UpdateInfo updateInfo,
            final DownloadEndListener listener) {
        // Signature validation is on by default here. Use the four-argument overload to turn it
        // off.
        PlatformImpl.downloadByUpdateInfo(context, updateInfo, listener,true);
    }

    /**
     * Takes a caller-chosen path and goes to a separate platform method, not to
     * downloadByUpdateInfo.
     */
    public static final void downloadByUpdateInfoBase(final Context context,
            final UpdateInfo updateInfo, String path, final DownloadEndListener listener) {
        PlatformImpl.downloadByUpdateInfoBase(context, updateInfo, path, listener);
    }

    /**
     * Download resource specified in UpdateInfo instance with apk sign validate.
     *
     * @param context
     * @param updateInfo
     * @param listener - callback
     * @param validateSign - is need validate sign.
     */
    public static final void downloadByUpdateInfo(final Context context, final UpdateInfo updateInfo,
            final DownloadEndListener listener, final boolean validateSign) {
        PlatformImpl.downloadByUpdateInfo(context, updateInfo, listener, validateSign);
    }

    public static final void installByUpdateInfo(Context context, final UpdateInfo updateInfo,
            String path, final InstallEndListener listener) {
        // Defaults updateCur to true, so the current version is updated once the install succeeds.
        PlatformImpl.installByUpdateInfo(context, updateInfo, path, listener, true);
    }

    /**
     * @param context
     * @param updateInfo
     * @param path
     * @param listener
     * @param updateCur - 安装成功后是否更新当前版本
     */
    public static final void installByUpdateInfo(Context context, final UpdateInfo updateInfo,
            String path, final InstallEndListener listener, boolean updateCur) {
        PlatformImpl.installByUpdateInfo(context, updateInfo, path, listener, updateCur);
    }

    /**
     * add state listener.
     *
     * @param stateListener
     */
    public static final void registerStateListener(Context context, StateListener stateListener) {
        // Listeners are registered against the context. Pair every call with
        // unRegisterStateListener on the same listener.
        PlatformImpl.registerStateListener(context, stateListener);
    }

    /**
     * remove state listener.
     *
     * @param stateListener
     */
    public static final void unRegisterStateListener(Context context, StateListener stateListener) {
        PlatformImpl.unRegisterStateListener(context, stateListener);
    }

    /**
     * Check update for plugin app, e.g. WeatherPlugin
     *
     * @param context
     * @param listener - callback
     * @param pluginUpdateConfig - plugin update config
     */
    public static final void checkUpdateForPlugin(Context context, PluginCheckListener listener,
            PluginUpdateConfig pluginUpdateConfig) {
        PlatformImpl.checkUpdateForPlugin(context, listener, pluginUpdateConfig);
    }

    /**
     * Download plugin specified in updateInfo instance.
     *
     * @param context
     * @param updateInfo - plugin of new version needs
     * @param listener - callback
     */
    public static final void downloadByPluginUpdateInfo(Context context,
            PluginUpdateInfo updateInfo, DownloadEndListener listener) {
        PlatformImpl.downloadByPluginUpdateInfo(context, updateInfo, listener);
    }

    /**
     * check update for packageName list.
     *
     * @param context
     * @param packageName - pn list.
     * @return - the list of plugin, each plugin is valid when isUpdate status is true.
     */
    public static final List<UpdateInfo> checkUpdateMulti(Context context, List<String> packageName) {
        // Returns a result for every package, not only those with updates. Check each entry's
        // update status before using it.
        return PlatformImpl.checkUpdateMulti(context, packageName);
    }

    @Deprecated
    public static void displayUpdateInfoBase(Activity activity, UpdateInfo updateInfo) {
        // Same behaviour as displayUpdateInfo.
        PlatformImpl.displayUpdateInfo(activity, null, updateInfo);
    }

    /**
     * 批量检查包更新接口
     * @param context
     * @param packageInfo
     */
    public static List<UpdateInfo> checkUpdateMultiBase(Context context, List<PackageInfo> packageInfo) {
        return PlatformImpl.checkUpdateMultiBase(context, packageInfo);
    }

    /**
     * Takes the same PackageInfo list as checkUpdateMultiBase.
     */
    public static CdnCheckInfo checkCdn(Context context, List<PackageInfo> packageInfo) {
        return PlatformImpl.checkCdn(context, packageInfo);
    }

    /**
     * 批量注册PushID
     * @param context
     * @param info
     */
    public static boolean registerPushMulti(Context context, HashMap<PackageInfo, String> info) {
        // Registers a push ID for each package in the map, all at once.
        return PlatformImpl.registerPushMulti(context, info);
    }
}
