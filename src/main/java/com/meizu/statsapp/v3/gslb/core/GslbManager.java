package com.meizu.statsapp.v3.gslb.core;

import android.app.Application;
import android.text.TextUtils;

import com.meizu.statsapp.v3.gslb.logger.Logger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Names the IP to use for a domain: asks the lookup server (GlobalConfiguration's server URL)
 * once per domain through the executor, keeps the answer, and learns from each result which IPs
 * stay available.
 */
public class GslbManager {
    private Application mApplication;
    private ServerRequest.IExecutor mExecutor;
    private IUsage mUsage;
    private PermissionChecker mPermissionChecker;
    /**
     * A concurrent map, since lookups and stores for different domains can come from several
     * threads at once.
     */
    private Map<String, List<IpInfo>> mDomainIpInfos = new ConcurrentHashMap<>();

    public GslbManager(Application application, ServerRequest.IExecutor executor, IUsage usage) {
        mApplication = application;
        mExecutor = executor;
        mUsage = usage;
    }

    /**
     * A null checker allows the lookup.
     */
    public void setPermissionChecker(PermissionChecker permissionChecker) {
        mPermissionChecker = permissionChecker;
    }

    public Application getApplication() {
        return mApplication;
    }

    public IUsage getUsage() {
        return mUsage;
    }

    /**
     * @return the IPs of the domain, or null when no lookup is allowed or configured, or it failed
     * (a failed lookup is not kept, so the next request asks again)
     */
    public DomainIpInfo convert(String domain, Map<String, String> customParams) {
        if (TextUtils.isEmpty(domain)) {
            return null;
        }
        // Checked on every call, even for a domain already looked up.
        if (mPermissionChecker != null && !mPermissionChecker.check(mApplication)) {
            Logger.w("gslb not permitted: " + domain);
            return null;
        }
        List<IpInfo> ipInfos = mDomainIpInfos.get(domain);
        // Two threads missing the same domain may both ask the server; the later answer replaces
        // the earlier one.
        if (ipInfos == null) {
            String serverUrl = GlobalConfiguration.getInstance().getServerUrl();
            if (TextUtils.isEmpty(serverUrl)) {
                return null;
            }
            try {
                // Any exception, not only an IO failure, counts as a failed lookup.
                ipInfos = new ServerRequest(mExecutor, serverUrl, domain, customParams).request();
            } catch (Exception e) {
                Logger.w("lookup of " + domain + " failed: " + e);
                return null;
            }
            mDomainIpInfos.put(domain, ipInfos);
        }
        // A fresh wrapper per call over the shared list, so each request remembers its own used
        // IP.
        return new DomainIpInfo(ipInfos);
    }

    /**
     * Feeds the result of the request sent to the IP into that IP's record.
     *
     * @return true when the answer settles the request, false when the domain must be tried
     * through DNS (also when no IP was available)
     */
    public boolean onResponse(DomainIpInfo domainIpInfo, int code) {
        IpInfo ipInfo = domainIpInfo.getUsedIpInfo();
        // No IP was handed out, so there is nothing to record and the caller falls back to DNS.
        if (ipInfo == null) {
            return false;
        }
        ResponseAnalyzer.AnalyzeResult result = ResponseAnalyzer.analyze(code);
        // Every result is recorded, errors included, so the IP's availability changes for all
        // requests to the domain.
        ipInfo.handleResponseResult(result);
        // Example: 404 is SUCCESS_WEAK and settles the request; 503 is ERROR_WEAK and sends it to
        // DNS.
        return result == ResponseAnalyzer.AnalyzeResult.SUCCESS
                || result == ResponseAnalyzer.AnalyzeResult.SUCCESS_WEAK;
    }
}
