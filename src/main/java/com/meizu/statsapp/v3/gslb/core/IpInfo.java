/*
 * Tracks the health of one resolved IP for a domain, turning each analyzed response into counters
 * and an availability flag, and saves and restores that state as JSON. handleResponseResult raises
 * the current counters and marks the IP unavailable when one reaches its limit. Only SUCCESS
 * resets the current counters and makes the IP available again. available() counts each check made
 * while the IP is unavailable and asks the global IpInfoRetryPolicy whether to allow it again. The
 * history counters only grow and never affect availability.
 */
package com.meizu.statsapp.v3.gslb.core;

import com.meizu.statsapp.v3.gslb.logger.Logger;

import org.json.JSONObject;

class IpInfo {

    private String mDomain;
    private String mIp;

    /**
     * Current counters run from the last SUCCESS. Any other outcome never resets them.
     */
    private int mCurrentSuccessWeakCount;
    private int mCurrentErrorCount;
    private int mCurrentErrorWeakCount;

    /**
     * History counters are totals that are never reset. They are only logged and saved.
     */
    private int mHistorySuccessCount;
    private int mHistoryErrorCount;
    private int mHistorySuccessWeakCount;
    private int mHistoryErrorWeakCount;

    /**
     * Counts available() calls made while the IP is unavailable. The retry policy receives it, and
     * SUCCESS resets it to 0.
     */
    private int mNotAvailableCount;

    /**
     * A new IP starts out usable.
     */
    private boolean mAvailable = true;

    private static final String KEY_DOMAIN = "domain";
    private static final String KEY_IP = "ip";
    private static final String KEY_CURRENT_SUCCESS_WEAK_COUNT = "current_success_weak_count";
    private static final String KEY_CURRENT_ERROR_COUNT = "current_error_count";
    private static final String KEY_CURRENT_ERROR_WEAK_COUNT = "current_error_weak_count";
    private static final String KEY_HISTORY_SUCCESS_COUNT = "history_success_count";
    private static final String KEY_HISTORY_ERROR_COUNT = "history_error_count";
    private static final String KEY_HISTORY_SUCCESS_WEAK_COUNT = "history_success_weak_count";
    private static final String KEY_HISTORY_ERROR_WEAK_COUNT = "history_error_weak_count";
    private static final String KEY_NOT_AVAILABLE_COUNT = "not_available_count";
    private static final String KEY_AVAILABLE = "available";

    /**
     * Each limit counts only its own kind since the last SUCCESS. For example, 2 ERRORs make the
     * IP unavailable, but 1 ERROR plus 3 ERROR_WEAK does not.
     */
    private static final int MAX_SERVER_IP_SUCCESS_WEAK_COUNT = 6;
    private static final int MAX_SERVER_IP_ERROR_COUNT = 2;
    private static final int MAX_SERVER_IP_ERROR_WEAK_COUNT = 4;

    private IpInfo() {

    }

    IpInfo(String domain, String ip) {
        mDomain = domain;
        mIp = ip == null ? null : ip.trim();
    }

    String getIp() {
        return mIp;
    }

    /**
     * This is not a plain getter: each call while the IP is unavailable raises mNotAvailableCount
     * and may let the retry policy make the IP available again.
     */
    boolean available() {
        if (!mAvailable) {
            mNotAvailableCount++;
            Logger.w("ip not available:" + mNotAvailableCount + "," + mIp);
            retryIfNeeded();
        }
        return mAvailable;
    }

    private void retryIfNeeded() {
        // Skips the policy when the count is zero or below, which can happen with a count restored
        // from JSON.
        if (mNotAvailableCount <= 0) {
            return;
        }
        // Without a policy the IP stays unavailable until a SUCCESS result resets it.
        IpInfoRetryPolicy retryPolicy = GlobalConfiguration.getInstance().getIpInfoRetryPolicy();
        if (retryPolicy != null && retryPolicy.retry(mDomain, mIp, mNotAvailableCount)) {
            Logger.w("allow retry while not available count:" + mNotAvailableCount + "," + mIp);
            // The current counters are not reset here. If mCurrentErrorCount is still 2, one more
            // ERROR makes it 3, which is at least 2, and the IP is marked unavailable again at
            // once.
            mAvailable = true;
        }
    }

    /**
     * Synchronized so that each counter update and threshold check for one result happen together.
     * The checks of mAvailable only stop a value that is already false from being set again.
     */
    synchronized void handleResponseResult(ResponseAnalyzer.AnalyzeResult result) {
        Logger.d("before handleResponseResult: " + toString());
        switch (result) {
            case SUCCESS:
                mHistorySuccessCount++;
                mCurrentErrorCount = 0;
                mCurrentErrorWeakCount = 0;
                mCurrentSuccessWeakCount = 0;
                mNotAvailableCount = 0;
                mAvailable = true;
                break;
            case SUCCESS_WEAK:
                mCurrentSuccessWeakCount++;
                mHistorySuccessWeakCount++;
                if (mAvailable && mCurrentSuccessWeakCount >= MAX_SERVER_IP_SUCCESS_WEAK_COUNT) {
                    mAvailable = false;
                }
                break;
            case ERROR:
                mCurrentErrorCount++;
                mHistoryErrorCount++;
                if (mAvailable && mCurrentErrorCount >= MAX_SERVER_IP_ERROR_COUNT) {
                    mAvailable = false;
                }
                break;
            case ERROR_WEAK:
                mCurrentErrorWeakCount++;
                mHistoryErrorWeakCount++;
                if (mAvailable && mCurrentErrorWeakCount >= MAX_SERVER_IP_ERROR_WEAK_COUNT) {
                    mAvailable = false;
                }
                break;
        }
        Logger.d("after handleResponseResult: " + toString());
    }

    @Override
    public String toString() {
        return "IpInfo{" +
                "mDomain='" + mDomain + '\'' +
                ", mIp='" + mIp + '\'' +
                ", mCurrentSuccessWeakCount=" + mCurrentSuccessWeakCount +
                ", mCurrentErrorCount=" + mCurrentErrorCount +
                ", mCurrentErrorWeakCount=" + mCurrentErrorWeakCount +
                ", mHistorySuccessCount=" + mHistorySuccessCount +
                ", mHistoryErrorCount=" + mHistoryErrorCount +
                ", mHistorySuccessWeakCount=" + mHistorySuccessWeakCount +
                ", mHistoryErrorWeakCount=" + mHistoryErrorWeakCount +
                ", mNotAvailableCount=" + mNotAvailableCount +
                ", mAvailable=" + mAvailable +
                '}';
    }

    /**
     * Domain and IP are required: if either is missing, getString throws and the result is null.
     * The other fields use opt defaults, so a missing "available" key restores false, even though
     * a new instance starts true.
     */
    static IpInfo fromJson(JSONObject json) {
        IpInfo ipInfo = null;
        if (json != null) {
            try {
                String domain = json.getString(KEY_DOMAIN);
                String ip = json.getString(KEY_IP);
                ipInfo = new IpInfo(domain, ip);
                ipInfo.mAvailable = json.optBoolean(KEY_AVAILABLE);
                ipInfo.mCurrentSuccessWeakCount = json.optInt(KEY_CURRENT_SUCCESS_WEAK_COUNT);
                ipInfo.mCurrentErrorCount = json.optInt(KEY_CURRENT_ERROR_COUNT);
                ipInfo.mCurrentErrorWeakCount = json.optInt(KEY_CURRENT_ERROR_WEAK_COUNT);
                ipInfo.mHistorySuccessCount = json.optInt(KEY_HISTORY_SUCCESS_COUNT);
                ipInfo.mHistoryErrorCount = json.optInt(KEY_HISTORY_ERROR_COUNT);
                ipInfo.mHistorySuccessWeakCount = json.optInt(KEY_HISTORY_SUCCESS_WEAK_COUNT);
                ipInfo.mHistoryErrorWeakCount = json.optInt(KEY_HISTORY_ERROR_WEAK_COUNT);
                ipInfo.mNotAvailableCount = json.optInt(KEY_NOT_AVAILABLE_COUNT);
            } catch (Exception e) {
            }
        }
        return ipInfo;
    }

    /**
     * Writes the same keys that fromJson reads and returns null if a put fails. Android's
     * JSONObject.put drops a key whose value is null, so an instance with a null IP will not
     * restore through fromJson.
     */
    JSONObject toJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put(KEY_DOMAIN, mDomain);
            json.put(KEY_IP, mIp);
            json.put(KEY_AVAILABLE, mAvailable);
            json.put(KEY_CURRENT_SUCCESS_WEAK_COUNT, mCurrentSuccessWeakCount);
            json.put(KEY_CURRENT_ERROR_COUNT, mCurrentErrorCount);
            json.put(KEY_CURRENT_ERROR_WEAK_COUNT, mCurrentErrorWeakCount);
            json.put(KEY_HISTORY_SUCCESS_COUNT, mHistorySuccessCount);
            json.put(KEY_HISTORY_ERROR_COUNT, mHistoryErrorCount);
            json.put(KEY_HISTORY_SUCCESS_WEAK_COUNT, mHistorySuccessWeakCount);
            json.put(KEY_HISTORY_ERROR_WEAK_COUNT, mHistoryErrorWeakCount);
            json.put(KEY_NOT_AVAILABLE_COUNT, mNotAvailableCount);
        } catch (Exception e) {
            json = null;
        }
        return json;
    }

}
