/*
 * A lazily made, process-wide instance binds to the app's own messenger service and turns each
 * event into a message for it. init must run before onEvent, because init sets the context and
 * starts the binding. The instance lock guards the connection flags, the Messenger and the pending
 * list, which callers and the connection callbacks share. onDestroy unbinds and drops the
 * connection but leaves pending messages in the list.
 */
package com.meizu.flyme.directservice.common.statistics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.meizu.flyme.directservice.common.constants.MessengerConsts;
import com.meizu.flyme.directservice.common.messenger.MessengerService;
import com.meizu.flyme.directservice.common.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends platform statistics events to the app's messenger service; events sent before the service is
 * connected are kept and delivered once it connects.
 */
public class MzPlatformStatisticsManager {

    private static final String TAG = "MzPlatformStatisticsManager";

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile MzPlatformStatisticsManager sInstance;

    private Context mContext;
    private Messenger mService;
    private boolean mBound = false;
    private boolean mConnected = false;
    /**
     * Messages made while not connected, in the order onEvent received them.
     */
    private final List<Message> mMessageList = new ArrayList<Message>();

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.d(TAG, "onServiceConnected: " + name);
            // Holding the lock keeps onEvent out until the list is flushed and cleared, so no
            // event is added and then cleared unsent, and the order is kept.
            synchronized (MzPlatformStatisticsManager.this) {
                mService = new Messenger(service);
                mConnected = true;
                // A RemoteException on one message is only logged, and the rest are still sent.
                for (Message msg : mMessageList) {
                    sendMessage(msg);
                }
                mMessageList.clear();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (MzPlatformStatisticsManager.this) {
                mService = null;
                mConnected = false;
            }
        }
    };

    public static MzPlatformStatisticsManager getInstance() {
        if (sInstance == null) {
            synchronized (MzPlatformStatisticsManager.class) {
                if (sInstance == null) {
                    sInstance = new MzPlatformStatisticsManager();
                }
            }
        }
        return sInstance;
    }

    public static void init(Context context) {
        MzPlatformStatisticsManager manager = getInstance();
        synchronized (manager) {
            // The application context is kept so the binding does not hold on to an activity.
            manager.mContext = context.getApplicationContext();
            manager.bindMessengerService();
        }
    }

    public synchronized void onEvent(String event, StatisticsPropertyMap properties) {
        Message message = Message.obtain(null, MessengerConsts.MSG_PLATFORM_STATISTICS_EVENT);
        Bundle data = new Bundle();
        data.putString(MessengerService.KEY_EVENT, event);
        data.putParcelable(MessengerService.KEY_PROPERTIES, properties);
        message.setData(data);
        // For example, an event made before the first connect waits in mMessageList. After
        // onServiceDisconnected, mConnected is false again and events wait for the next connect.
        if (mConnected) {
            sendMessage(message);
        } else {
            mMessageList.add(message);
        }
    }

    public synchronized void onDestroy() {
        // unbindService is called only when bindService reported success, since unbinding a
        // connection that was never bound throws.
        if (mBound) {
            mContext.unbindService(mServiceConnection);
        }
        mBound = false;
        mConnected = false;
        mService = null;
    }

    private void bindMessengerService() {
        // A repeated init does nothing while bound. After onDestroy, mBound is false, so init
        // binds again.
        if (mBound) {
            return;
        }
        Intent intent = new Intent(MessengerConsts.ACTION_MESSENGER_SERVICE_STATISTICS);
        // setPackage limits the intent to this app's own package, so only its own service can take
        // the binding.
        intent.setPackage(mContext.getPackageName());
        // If bindService returns false, nothing connects and events keep piling up in the list.
        mBound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void sendMessage(Message message) {
        try {
            mService.send(message);
        } catch (RemoteException e) {
            Logger.e(TAG, "send remote message failed", e);
        }
    }
}
