package com.meizu.statsapp.v3.gslb.core;

/**
 * Decides whether an unavailable IP may be tried again, given how often it was found unavailable.
 */
public interface IpInfoRetryPolicy {
    /**
     * Given the domain and the IP, so a policy can differ per host.
     */
    boolean retry(String domain, String ip, int notAvailableCount);
}
