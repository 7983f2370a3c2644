package com.meizu.statsapp.v3.gslb.core;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

/**
 * The record of one request: the original URL, the IP tried with its code or exception, the DNS
 * address with its code or exception, and the time taken. onLog hands it to the IUsage, if any.
 */
class ServiceUsage {
    private Application mApplication;
    private IUsage mUsage;
    /**
     * Each setter overwrites its own fixed key, so calling it twice keeps only the last value. The
     * map is never cleared, so onLog sends everything set so far.
     */
    private Map<String, String> mData = new HashMap<>();

    ServiceUsage(Application application, IUsage usage) {
        mApplication = application;
        mUsage = usage;
    }

    void originalUrl(String url) {
        mData.put("original_url", url);
    }

    void convertIp(String ip) {
        mData.put("convert_ip", ip);
    }

    void ipCode(int code) {
        mData.put("ip_code", String.valueOf(code));
    }

    void ipException(String exception) {
        mData.put("ip_exception", exception);
    }

    void dnsIp(String ip) {
        mData.put("dns_ip", ip);
    }

    void dnsCode(int code) {
        mData.put("dns_code", String.valueOf(code));
    }

    void dnsException(String exception) {
        mData.put("dns_exception", exception);
    }

    void requestTime(long cost) {
        mData.put("request_time", String.valueOf(cost));
    }

    /**
     * Without an IUsage nothing is sent and "package" is not added. Every call hands over this
     * same map.
     */
    void onLog() {
        if (mUsage == null) {
            return;
        }
        if (mApplication != null) {
            mData.put("package", mApplication.getPackageName());
        }
        mUsage.onLog(mData);
    }
}
