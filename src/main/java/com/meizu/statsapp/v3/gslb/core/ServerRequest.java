/*
 * Looks up one domain's IPs on a lookup server. request() merges the custom params with the
 * domain, hands them to the IExecutor with no headers, and turns the JSON reply into IpInfo
 * objects in the server's order. Any status but 200 fails with IOException, and a body without an
 * "ips" array fails with JSONException.
 */
package com.meizu.statsapp.v3.gslb.core;

import com.meizu.statsapp.v3.gslb.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The lookup of one domain on the lookup server. The request carries the custom params and the
 * param "domain"; the server answers 200 with the domain's IPs, best first, as JSON:
 * {"ips": ["10.0.0.1", "10.0.0.2"]}
 */
public class ServerRequest {

    public interface IExecutor {
        IStringResponse execute(String host, Map<String, String> params, Map<String, String> headers)
                throws IOException;
    }

    public interface IStringResponse {
        int getCode();

        String getHeader(String name);

        String getBody();
    }

    private static final String PARAM_DOMAIN = "domain";
    private static final String KEY_IPS = "ips";

    private IExecutor mExecutor;
    private String mServerUrl;
    private String mDomain;
    private Map<String, String> mCustomParams;

    ServerRequest(IExecutor executor, String serverUrl, String domain, Map<String, String> customParams) {
        mExecutor = executor;
        mServerUrl = serverUrl;
        mDomain = domain;
        mCustomParams = customParams;
    }

    List<IpInfo> request() throws IOException, JSONException {
        Map<String, String> params = new HashMap<>();
        // Custom params may be null. The domain is put after them, so a custom "domain" entry is
        // always replaced.
        if (mCustomParams != null) {
            params.putAll(mCustomParams);
        }
        params.put(PARAM_DOMAIN, mDomain);
        IStringResponse response = mExecutor.execute(mServerUrl, params, null);
        // Non-200 replies are not parsed; for 404 the message reads "lookup code is 404".
        if (response.getCode() != 200) {
            throw new IOException("lookup code is " + response.getCode());
        }
        JSONArray ips = new JSONObject(response.getBody()).getJSONArray(KEY_IPS);
        List<IpInfo> ipInfos = new ArrayList<>();
        // An empty array yields an empty list, not an error.
        for (int i = 0; i < ips.length(); i++) {
            ipInfos.add(new IpInfo(mDomain, ips.getString(i)));
        }
        Logger.d("lookup of " + mDomain + ": " + ips);
        return ipInfos;
    }
}
