package com.meizu.statsapp.v3.gslb.core;

import java.io.IOException;

/**
 * The HTTP client that HttpClientProxy sends a request through, once to an IP and once to the
 * domain when needed.
 */
public interface IHttpClient<RESPONSE> {

    /**
     * Called once per attempt; while the URL names an IP, getHost gives the original host.
     */
    HttpResponse<RESPONSE> performRequest(HttpRequest request) throws IOException;

    class HttpRequest {
        private String mUrl;
        /**
         * The original host, set while the URL names an IP in its place; null otherwise.
         */
        private String mHost;

        public HttpRequest(String url) {
            mUrl = url;
        }

        public String getUrl() {
            return mUrl;
        }

        public void setUrl(String url) {
            mUrl = url;
        }

        public String getHost() {
            return mHost;
        }

        public void setHost(String host) {
            mHost = host;
        }
    }

    class HttpResponse<RESPONSE> {
        /**
         * The HTTP status; ResponseAnalyzer classes it when the request went to an IP.
         */
        public int code;
        public RESPONSE result;
    }
}
