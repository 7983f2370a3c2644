/*
 * Runs the platform self-update flow: a check through MzUpdatePlatform, a prompt dialog, then
 * download and install through MzUpdateComponentService. Remote clients send check or dialog
 * messages to onReceiveMessage, and results go back to each message's replyTo Messenger through
 * replyResult. Download and install results arrive on the binder stub mResponse and are reposted
 * through ThreadHandler; a successful download immediately starts install using mApkPath and
 * mUpdateInfo. The singleton's isUpdating flag is set when the user accepts an update and cleared
 * on cancel, error or system-installer hand-off, and while set every incoming message is ignored.
 * checkUpdateOnStart is a separate path that only shows the platform's own alert.
 */
package com.meizu.flyme.directservice.common.upgrade;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.view.WindowManager;

import com.meizu.flyme.directservice.common.R;
import com.meizu.flyme.directservice.common.messenger.ReceiveMessageListener;
import com.meizu.flyme.directservice.common.utils.AppContextUtils;
import com.meizu.flyme.directservice.common.utils.Logger;
import com.meizu.flyme.directservice.common.utils.ThreadHandler;
import com.meizu.flyme.directservice.common.widget.MzPlatformUpdateView;
import com.meizu.update.UpdateInfo;
import com.meizu.update.component.CheckListener;
import com.meizu.update.component.MzUpdatePlatform;
import com.meizu.update.install.InstallHelper;
import com.meizu.update.iresponse.IMzUpdateResponse;
import com.meizu.update.iresponse.MzUpdateResponse;
import com.meizu.update.service.MzUpdateComponentService;

import flyme.support.v7.app.AlertDialog;

/**
 * 平台升级管理器
 */

public class PlatformUpdateManager implements ReceiveMessageListener {

    private static final String TAG = "PlatformUpdateManager";
    private static final String PARAMS_CODE = "code";
    private static final String PARAMS_UPDATE_INFO = "updateInfo";
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built manager.
     */
    private static volatile PlatformUpdateManager sManager;
    /**
     * Set only when a download reports code 0; read again when install result code 3 hands off to
     * the system installer.
     */
    private String mApkPath;
    /**
     * Set only by onExistsUpdate in the message flow; install and the system installer both need
     * it, so it must be set before download starts.
     */
    private UpdateInfo mUpdateInfo;
    /**
     * Holds the most recently built dialog; the show and cancel messages act on whichever dialog
     * this currently refers to.
     */
    private AlertDialog mUpdateDialog;
    /**
     * While true, onReceiveMessage drops every message, including show and cancel dialog requests.
     */
    private boolean isUpdating;

    /**
     * Receives download and install results over binder; each request wraps this same stub in a
     * fresh MzUpdateResponse, so both result kinds land here.
     */
    private IMzUpdateResponse mResponse = new IMzUpdateResponse.Stub() {

        @Override
        public void onInstallResult(final int code, Bundle info) throws RemoteException {
            runOnUi(new Runnable() {

                @Override
                public void run() {
                    handleInstallResult(code);
                }
            });
        }

        @Override
        public void onDownloadResult(final int code, final Bundle info) throws RemoteException {
            runOnUi(new Runnable() {

                @Override
                public void run() {
                    handleDownloadResult(code, info);
                }
            });
        }
    };

    private PlatformUpdateManager() {
    }

    public static PlatformUpdateManager getInstance() {
        if (sManager == null) {
            synchronized (PlatformUpdateManager.class) {
                if (sManager == null) {
                    sManager = new PlatformUpdateManager();
                }
            }
        }
        return sManager;
    }

    /**
     * Moves result handling off the calling binder thread so the fields and dialog are touched
     * from ThreadHandler's thread.
     */
    private void runOnUi(Runnable runnable) {
        ThreadHandler.post(runnable);
    }

    /**
     * Both endCancel and endError only clear isUpdating, so onReceiveMessage accepts messages
     * again.
     */
    private void endCancel() {
        isUpdating = false;
    }

    private void endError() {
        isUpdating = false;
    }

    /**
     * 检查平台是否需要更新
     * @param context       上下文
     * @param isManual      是否为手动
     * @param listener      升级监听
     */
    public void checkUpdate(Context context, final boolean isManual, final PlatformUpdateListener listener) {
        // Maps the check result code to a listener callback after reposting through ThreadHandler:
        // 0 means a finished check, 1 cancel, 2 failure.
        CheckListener checkListener = new CheckListener() {

            @Override
            public void onCheckEnd(final int code, final UpdateInfo info) {
                ThreadHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        switch (code) {
                            case 0:
                                // A code 0 result with null info, or any code other than 0 to 2,
                                // produces no callback at all.
                                if (info != null) {
                                    if (info.mExistsUpdate) {
                                        if (listener != null) {
                                            listener.onExistsUpdate(info);
                                        }
                                    } else {
                                        if (listener != null) {
                                            listener.onNoUpdate(info);
                                        }
                                    }
                                }
                                break;
                            case 1:
                                if (listener != null) {
                                    listener.onCancel();
                                }
                                break;
                            case 2:
                                if (listener != null) {
                                    listener.onFail();
                                }
                                break;
                        }
                    }
                });
            }
        };

        // onReceiveMessage always passes true here, while checkUpdateOnStart passes false for the
        // automatic check.
        if (isManual) {
            MzUpdatePlatform.checkUpdateManual(context, checkListener);
        } else {
            MzUpdatePlatform.checkUpdate(context, checkListener);
        }
    }

    /**
     * 下载结果回调，成功后立刻触发安装
     * @param code  下载结果
     * @param info  下载信息
     */
    private void handleDownloadResult(int code, Bundle info) {
        // Code 0 expects a non-null Bundle carrying "apk_path"; codes outside 0 to 2 are ignored
        // and leave isUpdating set.
        switch (code) {
            case 0:
                // 获取下载到的文件路径
                mApkPath = info.getString("apk_path");
                // 下载成功后立刻安装
                install(mApkPath);
                break;
            case 1:
                // 取消，重置状态
                endCancel();
                break;
            case 2:
                // 出错，重置状态
                endError();
                break;
        }
    }

    /**
     * 安装结果回调
     */
    private void handleInstallResult(int code) {
        // Only codes 1 to 3 are handled; code 0 and any other code leave isUpdating unchanged.
        switch (code) {
            case 1:
                // 取消安装，重置状态
                endCancel();
                break;
            case 2:
                // 安装出错，重置状态
                endError();
                break;
            case 3:
                // 使用系统安装器，之后的安装不再回调，重置状态
                isUpdating = false;
                // Depends on mApkPath from the earlier successful download and mUpdateInfo from
                // onExistsUpdate.
                InstallHelper.startSystemInstallActivity(AppContextUtils.getAppContext(), mApkPath, mUpdateInfo);
                break;
        }
    }

    /**
     * 下载升级包
     */
    private void download(UpdateInfo info) {
        // A new wrapper is built per request around the shared mResponse stub.
        MzUpdateResponse response = new MzUpdateResponse(mResponse);
        // 调用平台接口开始下载
        MzUpdateComponentService.requestDownload(AppContextUtils.getAppContext(), info, response);
    }

    /**
     * 安装升级包
     */
    private void install(String path) {
        MzUpdateResponse response = new MzUpdateResponse(mResponse);
        // 调用平台接口开始安装
        MzUpdateComponentService.requestInstall(AppContextUtils.getAppContext(), mUpdateInfo, path, response);
    }

    /**
     * 构建并显示升级提示对话框
     * @param isForced      是否显示升级按钮，为 true时对话框不可取消
     * @param isSystemWindow  是否为系统级窗口，若 true则后台也能显示
     * @param listener      对话框点击监听，上层需要根据不同按钮采取不同行为
     */
    private void buildAndShowUpdateInfoDialog(boolean isForced, boolean isSystemWindow, final DialogInterface.OnClickListener listener) {
        final Context appContext = AppContextUtils.getAppContext();
        // Built on the application context rather than an activity, which is why a system window
        // type is set below.
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext,
                R.style.Theme_Flyme_AppCompat_Light_Dialog_Alert);
        String appName = appContext.getString(R.string.app_unite_name);
        builder.setTitle(appContext.getString(R.string.dialog_old_platform_version_title, appName, appName));
        // Forced dialogs get a positive button and cannot be cancelled. Non-forced ones have only
        // the negative button and can be dismissed with back, which calls no click listener, so no
        // reply is sent.
        if (isForced) {
            builder.setPositiveButton(appContext.getResources().getString(R.string.dialog_old_platform_version_positive_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    listener.onClick(dialogInterface, i);
                }
            });
            builder.setCancelable(false);
        }
        builder.setNegativeButton(appContext.getResources().getString(R.string.dialog_old_platform_version_negative_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                listener.onClick(dialogInterface, i);
            }
        });
        // Replaces the previous reference without cancelling that dialog if it is still showing.
        mUpdateDialog = builder.create();
        // getWindow can return null, so the type is only set when a window exists; every caller in
        // this class passes true.
        if (isSystemWindow && mUpdateDialog.getWindow() != null) {
            // 系统级窗口，后台也能显示
            mUpdateDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        mUpdateDialog.setCanceledOnTouchOutside(false);
        // 默认显示
        showUpdateInfoDialog();
    }

    /**
     * 取消显示更新提示框
     */
    private void cancelUpdateInfoDialog() {
        // Safe before any dialog is built, and skips the cancel when the dialog is already hidden.
        if (mUpdateDialog != null && mUpdateDialog.isShowing()) {
            mUpdateDialog.cancel();
        }
    }

    /**
     * 显示更新提示框
     */
    private void showUpdateInfoDialog() {
        // Does nothing before the first build or when the dialog is already on screen, so repeated
        // show messages do not stack.
        if (mUpdateDialog != null && !mUpdateDialog.isShowing()) {
            mUpdateDialog.show();
        }
    }

    /**
     * 处理远程进程发来的升级指令，结果通过消息中的 replyTo 返回
     */
    @Override
    public void onReceiveMessage(Message msg) {
        // Messages without a replyTo Messenger are dropped entirely, since there would be nowhere
        // to send a result.
        final Messenger replyTo = msg.replyTo;
        if (replyTo != null) {
            // 更新中就不接收上层发来的升级检测指令
            if (!isUpdating) {
                switch (msg.what) {
                    case MzPlatformUpdateView.MSG_CHECK_PLATFORM_UPDATE:
                        // 保存检测到的升级信息
                        final UpdateInfo[] info = {null};
                        // 检测升级信息
                        checkUpdate(AppContextUtils.getAppContext(), true, new PlatformUpdateListener() {
                            @Override
                            public void onCancel() {
                                isUpdating = false;
                                // info[0] is still null here, and replyResult would omit it anyway
                                // for this code.
                                replyResult(replyTo, MzPlatformUpdateView.CODE_CANCEL, info[0]);
                            }

                            @Override
                            public void onFail() {
                                isUpdating = false;
                                // Failure still shows a dialog, with only the negative button;
                                // clicking it replies CODE_FAIL.
                                buildAndShowUpdateInfoDialog(false, true, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        replyResult(replyTo, MzPlatformUpdateView.CODE_FAIL, info[0]);
                                    }
                                });

                            }

                            @Override
                            public void onExistsUpdate(UpdateInfo updateInfo) {
                                info[0] = updateInfo;
                                // Stored on the manager so install and the system installer can
                                // use it after download.
                                mUpdateInfo = updateInfo;
                                buildAndShowUpdateInfoDialog(true, true, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Positive starts the download and replies
                                        // CODE_EXIST_UPDATE with the info. Negative replies
                                        // CODE_NO_UPDATE, so the client sees a declined update the
                                        // same way as no update.
                                        if(i == DialogInterface.BUTTON_POSITIVE) {
                                            // Set before download begins so later messages are
                                            // ignored until a download or install result clears
                                            // the flag.
                                            isUpdating = true;
                                            download(info[0]);
                                            replyResult(replyTo, MzPlatformUpdateView.CODE_EXIST_UPDATE, info[0]);
                                        } else {
                                            isUpdating = false;
                                            replyResult(replyTo, MzPlatformUpdateView.CODE_NO_UPDATE, info[0]);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onNoUpdate(UpdateInfo updateInfo) {
                                isUpdating = false;
                                info[0] = updateInfo;
                                // Shows the no-update dialog; its negative button replies
                                // CODE_NO_UPDATE without UpdateInfo in the bundle.
                                buildAndShowUpdateInfoDialog(false, true, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        replyResult(replyTo, MzPlatformUpdateView.CODE_NO_UPDATE, info[0]);
                                    }
                                });
                            }
                        });
                        break;
                    case MzPlatformUpdateView.MSG_SHOW_DIALOG:
                        showUpdateInfoDialog();
                        break;
                    case MzPlatformUpdateView.MSG_CANCEL_DIALOG:
                        cancelUpdateInfoDialog();
                        break;
                }
            }
        }
    }

    /**
     * 发送升级检测结果给上层
     */
    private void replyResult(Messenger replyTo, int code, @Nullable UpdateInfo updateInfo) {
        // msg.what is left at its default, so the client reads the result only from the bundle's
        // "code" entry.
        Message message = Message.obtain();
        Bundle data = new Bundle();
        data.putInt(PARAMS_CODE, code);
        // For example, CODE_EXIST_UPDATE with non-null info yields a bundle with "code" and
        // "updateInfo", while CODE_NO_UPDATE yields only "code" even when info is passed.
        if (code == MzPlatformUpdateView.CODE_EXIST_UPDATE && updateInfo != null) {
            data.putParcelable(PARAMS_UPDATE_INFO, updateInfo);
        }
        message.setData(data);
        try {
            replyTo.send(message);
        } catch (RemoteException e) {
            Logger.e(TAG, "replyResult fail", e);
        }
    }

    /**
     * 首页启动时检测更新情况，有更新时显示系统升级提示
     *
     * @param appContext    上下文
     */
    public void checkUpdateOnStart(final Context appContext) {
        // Same singleton as this instance. This path never touches isUpdating or the manager's
        // dialog and leaves the prompt to the platform's system alert.
        getInstance().checkUpdate(appContext, false, new PlatformUpdateListener() {

            @Override
            public void onCancel() {
                // do nothing
            }

            @Override
            public void onFail() {
                // do nothing
            }

            @Override
            public void onExistsUpdate(final UpdateInfo info) {
                // 平台接口，显示系统升级提示
                MzUpdatePlatform.displayUpdateInfoSystemAlert(appContext, info);
            }

            @Override
            public void onNoUpdate(UpdateInfo info) {
                // do nothing
            }
        });
    }
}
