/*
 * Sends one HTTP request through an IHttpClient. It first tries an IP that GslbManager resolves
 * for the host and falls back to a normal request by domain name when needed. For a host that is
 * not a literal IP, GslbManager.convert gives a DomainIpInfo. Its available IP replaces the host
 * in the URL, and onResponse then decides from the IP attempt's code whether the domain request
 * runs. Each step is recorded in a ServiceUsage created per call, and the finally block always
 * adds the elapsed time and logs the usage, whether the call returns or throws.
 */
package com.meizu.statsapp.v3.gslb.core;

import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.meizu.statsapp.v3.gslb.logger.Logger;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

public class HttpClientProxy<RESPONSE> {

    private GslbManager mGslbManager;
    private IHttpClient<RESPONSE> mHttpClient;
    private Dns mDns;
    /**
     * Passed to GslbManager.convert on every lookup. It stays null until setCustomParams is
     * called.
     */
    private Map<String, String> mCustomParams;

    public HttpClientProxy(GslbManager gslbManager, IHttpClient<RESPONSE> httpClient) {
        mGslbManager = gslbManager;
        mHttpClient = httpClient;
        // setDns ignores null, so mDns is never null after construction.
        mDns = Dns.SYSTEM;
    }

    public void setDns(Dns dns) {
        if (dns != null) {
            mDns = dns;
        }
    }

    public void setCustomParams(Map<String, String> customParams) {
        mCustomParams = customParams;
    }

    public RESPONSE performRequest(IHttpClient.HttpRequest request) throws IOException {
        ServiceUsage usage = new ServiceUsage(mGslbManager.getApplication(), mGslbManager.getUsage());
        long start = SystemClock.elapsedRealtime();
        String url = request.getUrl();
        String host = Uri.parse(url).getHost();
        usage.originalUrl(url);
        IHttpClient.HttpResponse httpResponse = null;
        try {
            boolean performDnsRequest = true;
            // A host that is already an IP skips GSLB; performDnsRequest stays true and only the
            // domain path runs.
            if (!Utility.isIp(host)) {
                DomainIpInfo domainIp = mGslbManager.convert(host, mCustomParams);
                if (domainIp != null) {
                    // Stays -1 when no usable IP is returned or the IP request throws. That -1 is
                    // what onResponse then receives.
                    int ipCode = -1;
                    String ip = domainIp.getAvailableIp();
                    if (!TextUtils.isEmpty(ip)) {
                        usage.convertIp(ip);
                        // Only the first occurrence of the host, the authority part, is swapped.
                        String ipUrl = url.replaceFirst(Pattern.quote(host), ip);
                        try {
                            Logger.d("use ip request:" + ipUrl);
                            request.setUrl(ipUrl);
                            // The request keeps the original host name while its URL points at the
                            // IP.
                            request.setHost(host);
                            httpResponse = mHttpClient.performRequest(request);
                            ipCode = httpResponse.code;
                            usage.ipCode(ipCode);

                            ResponseAnalyzer.AnalyzeResult analyzeResult = ResponseAnalyzer.analyze(ipCode);
                            if (analyzeResult != ResponseAnalyzer.AnalyzeResult.SUCCESS) {
                                usage.ipException("ip code is " + ipCode);
                            }
                            Logger.d("ip code is " + ipCode);
                        } catch (Exception e) {
                            String stackTrace = Log.getStackTraceString(e);
                            usage.ipException(stackTrace);
                            Logger.w("ip request exception: " + stackTrace);
                        }
                    }
                    // A true result from onResponse accepts the IP attempt and skips the domain
                    // request. False sends the request again by domain name.
                    performDnsRequest = !mGslbManager.onResponse(domainIp, ipCode);
                }
            }
            if (performDnsRequest) {
                // The lookup result only goes into the usage record. The request below still uses
                // the unchanged URL.
                usage.dnsIp(mDns.lookup(host));
                try {
                    Logger.d("use domain request:" + url);

                    // This restores the original URL, which the IP attempt may have replaced with
                    // ipUrl.
                    request.setUrl(url);
                    httpResponse = mHttpClient.performRequest(request);
                    usage.dnsCode(httpResponse.code);

                    ResponseAnalyzer.AnalyzeResult analyzeResult = ResponseAnalyzer.analyze(httpResponse.code);
                    if (analyzeResult != ResponseAnalyzer.AnalyzeResult.SUCCESS) {
                        usage.dnsException("dns code is " + httpResponse.code);
                    }
                    Logger.d("dns code is " + httpResponse.code);
                } catch (Exception e) {
                    String stackTrace = Log.getStackTraceString(e);
                    usage.dnsException(stackTrace);
                    Logger.w("domain request exception:" + stackTrace);
                    // This is the only failure the method throws; the finally block still records
                    // and logs the usage.
                    throw new IOException(e);
                }
            }
            // Null if no request produced a response, for example when the IP attempt threw and
            // onResponse still returned true. The result of a non-success IP attempt can also be
            // returned this way.
            return httpResponse == null ? null : (RESPONSE) httpResponse.result;
        } finally {
            long cost = SystemClock.elapsedRealtime() - start;
            usage.requestTime(cost);

            usage.onLog();
        }
    }

}
