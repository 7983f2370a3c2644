/*
 * Implements ServerRequest.IExecutor by sending each request straight through GslbHttpClient,
 * without HttpClientProxy, and copying the status code, body and header fields into a private
 * response object. GslbURLConnManager creates one executor, sets its timeouts and hands it to
 * GslbManager. Each execute call then builds a GslbURL from those timeouts plus the caller's
 * params and headers. The reply is fully read before the connection is disconnected, so callers
 * get detached data.
 */
package com.meizu.statsapp.v3.gslb.urlconn;

import com.meizu.statsapp.v3.gslb.core.ServerRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class GslbExecutor implements ServerRequest.IExecutor {
    /**
     * Both timeouts default to 2000 and change only when GslbURLConnManager passes a positive
     * value.
     */
    private int mConnectTimeout = 2000;
    private int mReadTimeout = 2000;

    public void setConnectTimeout(int t) {
        mConnectTimeout = t;
    }

    public void setReadTimeout(int t) {
        mReadTimeout = t;
    }

    @Override
    public ServerRequest.IStringResponse execute(String host, Map<String, String> params, Map<String, String> headers)
            throws IOException {
        GslbHttpClient client = new GslbHttpClient();
        try {
            GslbURL req = GslbURL.from(host)
                    .connectTimeout(mConnectTimeout)
                    .readTimeout(mReadTimeout)
                    .params(params)
                    .headers(headers);
            // Calls GslbHttpClient directly rather than through HttpClientProxy, and casts the
            // wrapped result to HttpURLConnection.
            HttpURLConnection conn = (HttpURLConnection) client.performRequest(req).result;
            GslbServerResponse resp = new GslbServerResponse();
            resp.code = conn.getResponseCode();
            // Body and headers must be copied here, before the finally block disconnects the
            // client and the stream is gone.
            resp.body = Utils.readString(conn.getInputStream());
            resp.headerFields = conn.getHeaderFields();
            return resp;
        } finally {
            client.disconnect();
        }
    }

    private static class GslbServerResponse implements ServerRequest.IStringResponse {
        int code;
        String body;
        Map<String, List<String>> headerFields;

        @Override
        public int getCode() {
            return code;
        }

        @Override
        public String getHeader(String name) {
            // Joins repeated values with commas, so values a and b give "a,b"; a missing header or
            // a null header map gives an empty string, never null.
            StringBuffer retVal = new StringBuffer();
            if (headerFields != null) {
                List<String> list = headerFields.get(name);
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        retVal.append(list.get(i));
                        if (i != (list.size() - 1)) {
                            retVal.append(",");
                        }
                    }
                }
            }
            return retVal.toString();
        }

        @Override
        public String getBody() {
            return body;
        }
    }
}
