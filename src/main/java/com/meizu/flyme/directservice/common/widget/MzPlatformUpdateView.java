/*
 * An empty-state view that, while attached to a window, talks to an update service in the same
 * package through a bound Messenger. On attach it binds and queues a check-update request in
 * mMessageList, or sends the request directly if already connected. onServiceConnected flushes
 * that queue. Visibility changes send show-dialog or cancel-dialog requests, but only once a
 * service Messenger exists; earlier ones are dropped rather than queued. Every request carries one
 * shared reply Messenger, whose main-thread handler finishes the hosting Activity when a matching
 * result code arrives. Detaching unbinds and resets the connection state and the queue.
 */
package com.meizu.flyme.directservice.common.widget;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.meizu.common.widget.EmptyView;
import com.meizu.flyme.directservice.common.utils.Logger;
import com.meizu.update.UpdateInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 系统升级检查
 */

public class MzPlatformUpdateView extends EmptyView implements View.OnClickListener {

    /**
     * Result codes read from the "code" entry of a reply. The handler finishes the activity on 0,
     * 1 and -1, and ignores 2 and -2.
     */
    public static final int CODE_EXIST_UPDATE = 0;
    public static final int CODE_NO_UPDATE = 1;
    public static final int CODE_FINISH_ACTIVITY = 2;
    public static final int CODE_FAIL = -1;
    public static final int CODE_CANCEL = -2;

    /**
     * The what values of requests sent to the service.
     */
    public static final int MSG_CHECK_PLATFORM_UPDATE = 8;
    public static final int MSG_SHOW_DIALOG = 9;
    public static final int MSG_CANCEL_DIALOG = 10;
    private static final String PARAMS_CODE = "code";
    private static final String PARAMS_UPDATE_INFO = "updateInfo";
    private static final String TAG = "MzPlatformUpdateView";

    /**
     * Combined with this app's own package name to bind the update service.
     */
    private static final String ACTION_BIND_UPDATE_SERVICE = "com.meizu.flyme.directservice.update.EVENT";


    /**
     * Null until onServiceConnected runs; mConnected is set and cleared together with it.
     */
    private Messenger mService = null;
    private boolean mConnected = false;
    /**
     * Requests made before the connection exists. The list is flushed on connect and cleared on
     * unbind.
     */
    private List<Message> mMessageList = new ArrayList<Message>();

    private Context mContext;
    /**
     * Lazily created reply target shared by all three request kinds.
     */
    private Messenger mMessenger;
    private ServiceConnection mServiceConnection;


    public MzPlatformUpdateView(Context context) {
        super(context);
        mContext = context;
    }

    public MzPlatformUpdateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public MzPlatformUpdateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility != VISIBLE) {
            sendMessage(createCancelDialogMessage());
        } else {
            sendMessage(createShowDialogMessage());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unbindMessengerService();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        checkForUpdate();
    }

    /**
     * Binding is asynchronous, so the request queued right after bindService is already in the
     * list when onServiceConnected flushes it on the main thread.
     */
    private void checkForUpdate() {
        if (mContext != null) {
            if (!mConnected) {
                bindMessengerService();
                mMessageList.add(createUpdateMessage());
            } else {
                sendMessage(createUpdateMessage());
            }
        }
    }

    /**
     * Without a service Messenger, the message is silently dropped. A remote failure is only
     * logged.
     */
    private void sendMessage(Message message) {
        if (mService != null) {
            try {
                mService.send(message);
            } catch (RemoteException e) {
                Logger.e(TAG, "send remote message failed", e);
            }
        }
    }

    /**
     * Does nothing if no connection object was ever created. The same connection object stays
     * cached and is reused on the next bind.
     */
    private void unbindMessengerService() {
        if (mContext != null && mServiceConnection != null) {
            mContext.unbindService(mServiceConnection);
            mService = null;
            mConnected = false;
            mMessageList.clear();
        }
    }

    private ServiceConnection getServiceConnection() {
        if (mServiceConnection == null) {
            // Created once and reused for every bind and unbind, so unbindService receives the
            // same instance that bindService got.
            mServiceConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.d(TAG, "UpdateView ServiceConnection onServiceConnected");


                    mService = new Messenger(service);
                    mConnected = true;

                    try {
                        // The list is cleared only after the loop sends every queued message
                        // without an exception.
                        for (Message msg : mMessageList) {
                            mService.send(msg);
                        }
                        mMessageList.clear();
                    } catch (RemoteException e) {
                        Logger.e(TAG, "send remote message failed", e);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Resetting mConnected makes the next checkForUpdate bind again instead of
                    // sending.
                    mService = null;
                    mConnected = false;
                }
            };
        }
        return mServiceConnection;
    }


    /**
     * The explicit package restricts resolution to this app. BIND_AUTO_CREATE starts the service
     * if it is not running.
     */
    private void bindMessengerService() {
        Intent i = new Intent();
        i.setAction(ACTION_BIND_UPDATE_SERVICE);
        i.setPackage(mContext.getApplicationContext().getPackageName());

        mContext.bindService(i, getServiceConnection(), Context.BIND_AUTO_CREATE);
    }


    private Messenger getMessenger() {
        if (mMessenger == null) {
            // Receives the view's context, which the handler may later finish if it is an
            // Activity.
            mMessenger = new Messenger(new UpdateCallBackHandler(mContext));
        }
        return mMessenger;
    }


    private Message createUpdateMessage() {
        // The three builders differ only in what; each attaches the shared reply Messenger and an
        // empty Bundle.
        Message message = Message.obtain();
        message.what = MSG_CHECK_PLATFORM_UPDATE;
        message.replyTo = getMessenger();
        message.setData(new Bundle());
        return message;
    }

    private Message createShowDialogMessage() {
        Message message = Message.obtain();
        message.what = MSG_SHOW_DIALOG;
        message.replyTo = getMessenger();
        message.setData(new Bundle());
        return message;
    }

    private Message createCancelDialogMessage() {
        Message message = Message.obtain();
        message.what = MSG_CANCEL_DIALOG;
        message.replyTo = getMessenger();
        message.setData(new Bundle());
        return message;
    }


    /**
     * Runs on the main looper, so replies are handled on the UI thread. The weak reference keeps
     * the handler from holding the Activity alive.
     */
    private static class UpdateCallBackHandler extends Handler {

        private WeakReference<Context> mContextWeakReference;

        UpdateCallBackHandler(Context context) {
            super(Looper.getMainLooper());
            mContextWeakReference = new WeakReference<Context>(context);


        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage: " + msg);
            int code;
            UpdateInfo updateInfo = null;

            Bundle data = msg.getData();
            // The class loader must be set before getParcelable, so that UpdateInfo can be
            // unpacked from the received Bundle.
            data.setClassLoader(UpdateInfo.class.getClassLoader());

            // A reply without a "code" entry reads as 0, which is CODE_EXIST_UPDATE, and therefore
            // also finishes the activity.
            code = data.getInt(PARAMS_CODE);
            updateInfo = data.getParcelable(PARAMS_UPDATE_INFO);

            if (code == CODE_NO_UPDATE || code == CODE_FAIL || code == CODE_EXIST_UPDATE) {

                // Finishes only when the context is still alive and is an Activity.
                if (mContextWeakReference.get() != null && mContextWeakReference.get() instanceof Activity) {
                    ((Activity) mContextWeakReference.get()).finish();
                }
            }
        }
    }


}
