/*
 * Describes one HTTP request as a chainable builder: public setters return this, and
 * package-private getters of the same name expose the values inside the package. openConnection
 * chooses how the request is sent. When gslbEnable is true, it wraps a new GslbHttpClient in
 * HttpClientProxy, configured with the GslbManager and custom params held by a GslbURLConnManager;
 * otherwise it calls the client directly. Settings are stored as given, and maps are kept by
 * reference, so changing a passed map later changes the request.
 */
package com.meizu.statsapp.v3.gslb.urlconn;

import com.meizu.statsapp.v3.gslb.core.GslbManager;
import com.meizu.statsapp.v3.gslb.core.HttpClientProxy;
import com.meizu.statsapp.v3.gslb.core.IHttpClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * 在发送请求之前，会向GslbNet请求一个最佳的IP地址，用这个IP地址来代替原来的hostname发送请求。
 * 某些情况下可以通过gslbEnable()方法指定本次请求不使用GslbNet获取IP。
 */
public class GslbURL extends IHttpClient.HttpRequest {
    /**
     * On by default; turning it off skips HttpClientProxy in openConnection and leaves the manager
     * argument unused.
     */
    private boolean mGslbEnable = true;
    private Map<String, String> mParams;
    private Map<String, String> mHeaders;
    private boolean mMultipart;
    /**
     * Timeouts default to 2000 and are stored without range checks.
     */
    private int mConnectTimeout = 2000;
    private int mReadTimeout = 2000;
    /**
     * Content type stays null and caching stays on until contentType or useCaches is called.
     */
    private String mContentType = null;
    private boolean mUseCaches = true;
    private SSLSocketFactory mSSLSocketFactory;
    private HostnameVerifier mHostnameVerifier;

    /**
     * Protected, so instances come from from() or a subclass.
     */
    protected GslbURL(String host) {
        super(host);
    }

    /**
     * 创建一个GslbURL请求
     *
     * @param url 请求地址
     * @return 请求对象
     */
    public static GslbURL from(String url) {
        return new GslbURL(url);
    }

    boolean multipart() {
        return mMultipart;
    }

    /**
     * url获取是否开启gslb功能
     *
     * @return true当前url启用gslb获取最优IP，反之不启用
     */
    boolean gslbEnable() {
        return mGslbEnable;
    }

    /**
     * url获取是否开启gslb功能
     *
     * @param v true当前url启用gslb获取最优IP，反之不启用
     * @return 请求对象
     */
    public GslbURL gslbEnable(boolean v) {
        mGslbEnable = v;
        return this;
    }

    Map<String, String> params() {
        return mParams;
    }

    /**
     * 设置GslbURL请求的请求参数key-value
     *
     * @param params 请求参数
     * @return 请求对象
     */
    @SuppressWarnings("unused")
    public GslbURL params(Map<String, String> params) {
        // Stores the reference, not a copy; null is accepted.
        mParams = params;
        return this;
    }

    Map<String, String> headers() {
        return mHeaders;
    }

    /**
     * 设置GslbURL请求的请求头key-value
     *
     * @param headers 请求头
     * @return 请求对象
     */
    @SuppressWarnings("unused")
    public GslbURL headers(Map<String, String> headers) {
        mHeaders = headers;
        return this;
    }

    int connectTimeout() {
        return mConnectTimeout;
    }

    @SuppressWarnings("unused")
    public GslbURL connectTimeout(int timeout) {
        mConnectTimeout = timeout;
        return this;
    }

    int readTimeout() {
        return mReadTimeout;
    }

    @SuppressWarnings("unused")
    public GslbURL readTimeout(int timeout) {
        mReadTimeout = timeout;
        return this;
    }

    String contentType() {
        return mContentType;
    }

    @SuppressWarnings("unused")
    public GslbURL contentType(String type) {
        mContentType = type;
        return this;
    }

    boolean useCaches() {
        return mUseCaches;
    }

    @SuppressWarnings("unused")
    public GslbURL useCaches(boolean useCaches) {
        mUseCaches = useCaches;
        return this;
    }

    SSLSocketFactory sslSocketFactory() {
        return mSSLSocketFactory;
    }


    public GslbURL sslSocketFactory(SSLSocketFactory socketFactory) {
        mSSLSocketFactory = socketFactory;
        return this;
    }

    HostnameVerifier hostnameVerifier() {
        return mHostnameVerifier;
    }


    public GslbURL hostnameVerifier(HostnameVerifier verifier) {
        mHostnameVerifier = verifier;
        return this;
    }

    /**
     * 使用HttpClient发送一个http请求
     *
     * @param mgr 请求管理类对象
     * @return 请求结果
     * @throws IOException IO流产生异常
     */
    public HttpURLConnection openConnection(GslbURLConnManager mgr)
            throws IOException {
        GslbHttpClient client = new GslbHttpClient();
        HttpURLConnection conn;
        // mgr is only dereferenced in this branch, so a null manager works only together with
        // gslbEnable(false).
        if (gslbEnable()) {
            GslbManager manager = mgr.gslbManager();
            Map<String, String> customParams = mgr.customParams();
            HttpClientProxy inst = new HttpClientProxy<>(manager, client);
            inst.setCustomParams(customParams);
            // The proxy's performRequest result is cast to the connection itself, while the bare
            // client returns a wrapper whose result field holds it.
            conn = (HttpURLConnection) inst.performRequest(this);
        } else {
            conn = (HttpURLConnection) client.performRequest(this).result;
        }
        // The connection is returned open, so reading it and disconnecting it are left to the
        // caller.
        return conn;
    }
}
