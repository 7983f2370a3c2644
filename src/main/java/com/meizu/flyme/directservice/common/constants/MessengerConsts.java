/*
 * Message codes for platform statistics events and page start or stop, plus the statistics
 * messenger service action.
 */
package com.meizu.flyme.directservice.common.constants;

public interface MessengerConsts {

    int MSG_PLATFORM_STATISTICS_EVENT = 0x5;
    int MSG_PLATFORM_STATISTICS_PAGE_START = 0x6;
    int MSG_PLATFORM_STATISTICS_PAGE_STOP = 0x7;

    String ACTION_MESSENGER_SERVICE_STATISTICS = "com.meizu.flyme.directservice.statistics.EVENT";
}
