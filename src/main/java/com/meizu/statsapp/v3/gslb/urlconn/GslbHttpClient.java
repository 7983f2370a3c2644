/*
 * Builds and sends one HTTP request on HttpURLConnection from a GslbURL's settings: timeouts,
 * caching, a Host header when the URL targets an IP, extra headers, and for HTTPS a socket factory
 * and hostname verifier. Params turn the request into a form POST; otherwise it stays a GET.
 * performRequest returns the status code with the open connection and leaves the body to the
 * caller. It also remembers that connection so disconnect() can close it.
 */
package com.meizu.statsapp.v3.gslb.urlconn;

import com.meizu.statsapp.v3.gslb.core.IHttpClient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Sends a GslbURL over HttpURLConnection: a GET, or a POST of the params as a form when there are
 * any. The connection is made and its status read here; the result is the connection.
 */
class GslbHttpClient implements IHttpClient<HttpURLConnection> {
    private HttpURLConnection mConnection;

    @Override
    public HttpResponse<HttpURLConnection> performRequest(HttpRequest request) throws IOException {
        // Any other HttpRequest type fails here with ClassCastException.
        GslbURL req = (GslbURL) request;
        HttpURLConnection conn = (HttpURLConnection) new URL(req.getUrl()).openConnection();
        // Only the latest connection is kept; each call replaces it.
        mConnection = conn;
        conn.setConnectTimeout(req.connectTimeout());
        conn.setReadTimeout(req.readTimeout());
        conn.setUseCaches(req.useCaches());
        final String host = req.getHost();
        if (host != null) {
            // Names the domain while the URL names its IP.
            conn.setRequestProperty("Host", host);
        }
        Map<String, String> headers = req.headers();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) conn;
            if (req.sslSocketFactory() != null) {
                https.setSSLSocketFactory(req.sslSocketFactory());
            }
            // A verifier from the request takes priority. With no verifier and no host, the
            // connection's default verifier stays.
            if (req.hostnameVerifier() != null) {
                https.setHostnameVerifier(req.hostnameVerifier());
            } else if (host != null) {
                // The certificate names the domain, not the IP.
                https.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        // Checks the session against the domain in host instead of the hostname
                        // argument, which comes from the URL.
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
                    }
                });
            }
        }
        if (req.contentType() != null) {
            conn.setRequestProperty("Content-Type", req.contentType());
        }
        Map<String, String> params = req.params();
        if (params != null && !params.isEmpty()) {
            // An explicit content type is kept; the form type is only a default.
            if (req.contentType() == null) {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            // With null or empty params no method is set, so the connection's default GET is used.
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(encode(params).getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
        HttpResponse<HttpURLConnection> response = new HttpResponse<>();
        // Reading the status code sends the request and waits for the reply headers.
        response.code = conn.getResponseCode();
        response.result = conn;
        return response;
    }

    void disconnect() {
        if (mConnection != null) {
            mConnection.disconnect();
        }
    }

    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Null values become empty: {"a": "1 2", "b": null} encodes to "a=1+2&b=", in the
            // map's iteration order.
            sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
