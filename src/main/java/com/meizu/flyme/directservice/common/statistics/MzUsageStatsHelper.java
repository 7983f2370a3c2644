/*
 * Logs each usage event and passes it to the statistics SDK with a null label; MessengerService
 * routes statistics messages here.
 */
package com.meizu.flyme.directservice.common.statistics;

import com.meizu.flyme.directservice.common.utils.Logger;
import com.meizu.statsapp.v3.UsageStatsSdk;

import java.util.Map;

/**
 * Hands usage events to the statistics SDK.
 */
public class MzUsageStatsHelper {

    private static final String TAG = "MzUsageStatsHelper";

    public static void onEvent(String event, Map<String, String> properties) {
        Logger.d(TAG, "onEvent: " + event + " " + properties);
        UsageStatsSdk.getInstance().onEvent(event, null, properties);
    }
}
