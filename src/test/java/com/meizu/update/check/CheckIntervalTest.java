/*
 * Checks CheckInterval's throttle through the times it stores for the app context. After a check
 * is marked, needCheck with 0 says no, but with 1 it says yes once 5 ms have passed. The plugin
 * time is kept separate from the app's, so marking or clearing one does not change the other's
 * answer.
 */
package com.meizu.update.check;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckIntervalTest {

    @Test
    public void dailyThrottleKeepsPluginTimeApart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(CheckInterval.needCheck(context, 0));
        CheckInterval.markLastCheckUpdateTime(context);
        assertFalse(CheckInterval.needCheck(context, 0));
        assertTrue(CheckInterval.needCheckForPlugin(context, 0));

        // The sleep makes sure more than 1 ms has passed since the mark, so the 1 ms interval has
        // expired.
        Thread.sleep(5);
        assertTrue(CheckInterval.needCheck(context, 1));

        CheckInterval.markLastPluginCheckUpdateTime(context);
        CheckInterval.clearLastCheckUpdateTime(context);
        assertTrue(CheckInterval.needCheck(context, 0));
        assertFalse(CheckInterval.needCheckForPlugin(context, 0));
    }
}
