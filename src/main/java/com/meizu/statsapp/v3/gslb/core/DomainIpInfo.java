package com.meizu.statsapp.v3.gslb.core;

import java.util.List;

/**
 * The IPs of one domain for one request. The IpInfo objects are the manager's, shared by all
 * requests to the domain; the IP handed out is remembered so its result can be fed back.
 */
public class DomainIpInfo {
    private List<IpInfo> mIpInfos;
    private IpInfo mUsedIpInfo;

    DomainIpInfo(List<IpInfo> ipInfos) {
        mIpInfos = ipInfos;
    }

    /**
     * @return the first available IP in the server's order, or null when none is available
     */
    public String getAvailableIp() {
        // Availability is read from the shared records at call time, so another request's result
        // can change the answer.
        for (IpInfo ipInfo : mIpInfos) {
            if (ipInfo.available()) {
                // Remembered so onResponse can update this IP; a later call replaces it.
                mUsedIpInfo = ipInfo;
                return ipInfo.getIp();
            }
        }
        // Also the result for an empty list.
        return null;
    }

    IpInfo getUsedIpInfo() {
        return mUsedIpInfo;
    }
}
