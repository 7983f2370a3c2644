/*
 * Checks that usage records reach SDKInstanceImpl's recorded events with the right ids and
 * attributes. Direct usage records arrive at once. A platform exception travels through the
 * messenger service and arrives only after the manager is initialised and the main looper idles.
 * setUp clears the recorded events and the manager's state, which persist across tests. It also
 * wires the statistics action to a real MessengerService binder so binding works under
 * Robolectric.
 */
package com.meizu.flyme.directservice.common.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.meizu.flyme.directservice.common.constants.MessengerConsts;
import com.meizu.flyme.directservice.common.messenger.MessengerService;
import com.meizu.statsapp.v3.impl.SDKInstanceImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    private Application mApp;

    @Before
    public void setUp() {
        // Events from earlier tests would otherwise be counted by the size checks.
        SDKInstanceImpl.clear();
        MzPlatformStatisticsManager.getInstance().onDestroy();
        mApp = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(MessengerConsts.ACTION_MESSENGER_SERVICE_STATISTICS).setPackage(mApp.getPackageName());
        // Without this mapping, a bindService for the statistics intent would find no service
        // under Robolectric.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(mApp, MessengerService.class),
                Robolectric.buildService(MessengerService.class, intent).create().get().onBind(intent));
    }

    @After
    public void tearDown() {
        // Tears the manager down again so the next test starts unconnected.
        MzPlatformStatisticsManager.getInstance().onDestroy();
    }

    @Test
    public void usageEventsReachTheSdk() {
        UsageStatisticsHelper helper = UsageStatisticsHelper.getInstance();
        helper.recordRemoveApp("com.example.a");
        helper.recordShowManageSpace();
        helper.recordClearData();
        helper.recordCreateShortCut("com.example.b");

        // No looper idle is needed: these four records are already in the list, in call order.
        List<SDKInstanceImpl.Event> events = SDKInstanceImpl.received();
        assertEquals(4, events.size());
        assertEquals("action_remove_rpk", events.get(0).eventId);
        assertEquals(Collections.singletonMap("property_target", "com.example.a"), events.get(0).attributes);
        assertEquals("action_show_manager_space", events.get(1).eventId);
        // The manage-space record carries no attributes at all, not an empty map.
        assertNull(events.get(1).attributes);
        assertEquals("action_clear_data", events.get(2).eventId);
        assertEquals("action_create_short_cut", events.get(3).eventId);
        Map<String, String> shortcut = new HashMap<>();
        shortcut.put("property_target", "com.example.b");
        // The shortcut record adds a fixed source next to the target.
        shortcut.put("property_source", "short_cut_source_manage_space");
        assertEquals(shortcut, events.get(3).attributes);
    }

    @Test
    public void platformExceptionGoesThroughTheMessengerService() {
        MzPlatformStatisticsManager.init(mApp);
        // Idling runs the pending work posted by init before the record is made.
        shadowOf(Looper.getMainLooper()).idle();

        UsageStatisticsHelper.getInstance().recordPlatformException("com.example.a", 3, new IllegalStateException());
        shadowOf(Looper.getMainLooper()).idle();

        List<SDKInstanceImpl.Event> events = SDKInstanceImpl.received();
        assertEquals(1, events.size());
        assertEquals("action_rpk_exception", events.get(0).eventId);
        Map<String, String> expected = new HashMap<>();
        expected.put("property_target", "com.example.a");
        // The version 3 arrives as the string "3", and the exception as its class name.
        expected.put("property_target_version", "3");
        expected.put("property_exception_type", "java.lang.IllegalStateException");
        assertEquals(expected, events.get(0).attributes);
    }

    @Test
    public void eventSentBeforeConnectingIsDeliveredOnConnect() {
        MzPlatformStatisticsManager.init(mApp);
        UsageStatisticsHelper.getInstance().recordPlatformException("com.example.a", 1, "Early");
        // Before idling, the early record has not arrived.
        assertTrue(SDKInstanceImpl.received().isEmpty());

        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, SDKInstanceImpl.received().size());
        // Passed as a string, the exception type arrives unchanged.
        assertEquals("Early", SDKInstanceImpl.received().get(0).attributes.get("property_exception_type"));
    }
}
