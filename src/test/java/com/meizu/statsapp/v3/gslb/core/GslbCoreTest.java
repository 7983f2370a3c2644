/*
 * Checks the GSLB core's health tracking for one IP and how it classifies HTTP codes into result
 * classes. resultsUntilUnavailable feeds the same result repeatedly and counts the calls it takes
 * until IpInfo reports the IP unavailable. tearDown clears the retry policy on the global
 * configuration singleton, so a policy set in one test cannot affect the others.
 */
package com.meizu.statsapp.v3.gslb.core;

import static com.meizu.statsapp.v3.gslb.core.ResponseAnalyzer.AnalyzeResult.ERROR;
import static com.meizu.statsapp.v3.gslb.core.ResponseAnalyzer.AnalyzeResult.ERROR_WEAK;
import static com.meizu.statsapp.v3.gslb.core.ResponseAnalyzer.AnalyzeResult.SUCCESS;
import static com.meizu.statsapp.v3.gslb.core.ResponseAnalyzer.AnalyzeResult.SUCCESS_WEAK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GslbCoreTest {

    @After
    public void tearDown() {
        GlobalConfiguration.getInstance().setIpInfoRetryPolicy(null);
    }

    /**
     * Returns only once the IP turns unavailable, so it must be given a result that eventually
     * disables the IP.
     */
    private static int resultsUntilUnavailable(IpInfo info, ResponseAnalyzer.AnalyzeResult result) {
        int count = 0;
        while (info.available()) {
            info.handleResponseResult(result);
            count++;
        }
        return count;
    }

    @Test
    public void ipInfoThresholdsResetAndRetryPolicy() {
        // The IP becomes unavailable after two hard errors, four weak errors or six weak
        // successes.
        assertEquals(2, resultsUntilUnavailable(new IpInfo("d", "10.0.0.1"), ERROR));
        assertEquals(4, resultsUntilUnavailable(new IpInfo("d", "10.0.0.1"), ERROR_WEAK));
        assertEquals(6, resultsUntilUnavailable(new IpInfo("d", "10.0.0.1"), SUCCESS_WEAK));

        IpInfo info = new IpInfo("d", "10.0.0.1");
        resultsUntilUnavailable(info, ERROR);
        // A single success makes the IP available again, and after it exactly two errors are
        // needed once more, so the earlier count was reset.
        info.handleResponseResult(SUCCESS);
        assertTrue(info.available());
        assertEquals(2, resultsUntilUnavailable(info, ERROR));

        // a policy that lets the IP be tried again at its third check while unavailable
        GlobalConfiguration.getInstance().setIpInfoRetryPolicy((domain, ip, count) -> count >= 3);
        assertFalse(info.available());
        assertTrue(info.available());
    }

    @Test
    public void responseAnalyzerClassesCodes() {
        // 204 counts as full success, a redirect and a 404 as weak success, 503 as a weak error,
        // and a negative code as a hard error.
        assertEquals(SUCCESS, ResponseAnalyzer.analyze(204));
        assertEquals(SUCCESS_WEAK, ResponseAnalyzer.analyze(302));
        assertEquals(SUCCESS_WEAK, ResponseAnalyzer.analyze(404));
        assertEquals(ERROR_WEAK, ResponseAnalyzer.analyze(503));
        assertEquals(ERROR, ResponseAnalyzer.analyze(-1));
    }
}
