/*
 * Handles messages that arrive through the binder this service hands out, using a handler on the
 * main looper. Each message is routed by its what code. A statistics message carries an event name
 * and a parcelled StatisticsPropertyMap in its data, and MzPlatformStatisticsManager builds
 * messages in that form. Both features share the one binding.
 */
package com.meizu.flyme.directservice.common.messenger;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.meizu.flyme.directservice.common.constants.MessengerConsts;
import com.meizu.flyme.directservice.common.statistics.MzUsageStatsHelper;
import com.meizu.flyme.directservice.common.statistics.StatisticsPropertyMap;
import com.meizu.flyme.directservice.common.upgrade.PlatformUpdateManager;

/**
 * The app's messenger service: platform statistics events go to the statistics SDK, every other message to
 * the platform update manager.
 */
public class MessengerService extends Service {

    public static final String KEY_EVENT = "event";
    public static final String KEY_PROPERTIES = "properties";

    /**
     * Messenger posts each incoming message to this handler, so messages are handled one at a time
     * on the main thread, in arrival order, whichever binder thread received them.
     */
    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MessengerConsts.MSG_PLATFORM_STATISTICS_EVENT) {
                Bundle data = msg.getData();
                // The class loader must be set before getParcelable, or the bundle cannot rebuild
                // the StatisticsPropertyMap it carries.
                data.setClassLoader(StatisticsPropertyMap.class.getClassLoader());
                StatisticsPropertyMap properties = data.getParcelable(KEY_PROPERTIES);
                // A message without a properties parcel gives the SDK a null map rather than
                // failing.
                MzUsageStatsHelper.onEvent(data.getString(KEY_EVENT), properties == null ? null : properties.getMap());
            } else {
                PlatformUpdateManager.getInstance().onReceiveMessage(msg);
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }
}
