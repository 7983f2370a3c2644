package com.meizu.statsapp.v3.gslb.core;

import java.util.Map;

/**
 * Receives the record of each request sent through HttpClientProxy.
 */
public interface IUsage {
    /**
     * One call per request, with its record as string keys and values.
     */
    void onLog(Map<String, String> data);
}
