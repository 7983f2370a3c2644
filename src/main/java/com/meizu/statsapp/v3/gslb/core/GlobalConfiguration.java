package com.meizu.statsapp.v3.gslb.core;

/**
 * Process-wide GSLB settings: the lookup server's URL (none by default, and then no lookup is
 * made) and the retry policy of unavailable IPs (none by default).
 */
public class GlobalConfiguration {
    private static final GlobalConfiguration sInstance = new GlobalConfiguration();

    /**
     * volatile so a value set on one thread is seen by lookups on others without locking.
     */
    private volatile String mServerUrl;
    private volatile IpInfoRetryPolicy mIpInfoRetryPolicy;

    private GlobalConfiguration() {

    }

    public static GlobalConfiguration getInstance() {
        return sInstance;
    }

    public String getServerUrl() {
        return mServerUrl;
    }

    public void setServerUrl(String serverUrl) {
        mServerUrl = serverUrl;
    }

    public IpInfoRetryPolicy getIpInfoRetryPolicy() {
        return mIpInfoRetryPolicy;
    }

    public void setIpInfoRetryPolicy(IpInfoRetryPolicy retryPolicy) {
        mIpInfoRetryPolicy = retryPolicy;
    }
}
