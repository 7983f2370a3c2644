/*
 * Tests GslbURL connections made through GslbURLConnManager against two loopback mock servers:
 * mLookup stands in for the lookup service set as the global server URL, and mTarget serves the
 * page. open builds a manager with a fixed permission answer, one custom parameter and a usage
 * sink that copies reported data into mUsage, then fetches the page and checks the 200 reply.
 * Depending on the permission, the gslb flag and the IP the lookup names, the connection's URL
 * carries either that IP or the original host. The last test calls GslbExecutor directly.
 */
package com.meizu.statsapp.v3.gslb.urlconn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meizu.statsapp.v3.gslb.core.GlobalConfiguration;
import com.meizu.statsapp.v3.gslb.core.ServerRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class GslbURLTest {
    private final MockWebServer mLookup = new MockWebServer();
    private final MockWebServer mTarget = new MockWebServer();
    private final Map<String, String> mUsage = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        mLookup.start(InetAddress.getByName("127.0.0.1"), 0);
        mTarget.start(InetAddress.getByName("127.0.0.1"), 0);
        // The lookup URL lives on a global singleton, so tearDown has to clear it.
        GlobalConfiguration.getInstance().setServerUrl(mLookup.url("/lookup").toString());
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the URL keeps this server's address from reaching later tests.
        GlobalConfiguration.getInstance().setServerUrl(null);
        mLookup.shutdown();
        mTarget.shutdown();
    }

    private HttpURLConnection open(boolean permitted, boolean gslb) throws Exception {
        GslbURLConnManager mgr = GslbURLConnManager.Builder.from(RuntimeEnvironment.getApplication())
                .simplePermissionChecker(permitted)
                .customParams(Collections.singletonMap("app", "test"))
                .usage(data -> mUsage.putAll(data))
                .build();
        // Each open queues exactly one page reply, so mTarget's request count equals the number of
        // opens.
        mTarget.enqueue(new MockResponse().setBody("page"));
        HttpURLConnection conn = GslbURL.from("http://localhost:" + mTarget.getPort() + "/page")
                .connectTimeout(1000).gslbEnable(gslb).openConnection(mgr);
        assertEquals(200, conn.getResponseCode());
        assertEquals("page", Utils.readString(conn.getInputStream()));
        return conn;
    }

    @Test
    public void openConnectionGoesToTheNamedIpFallsBackToDnsOrGoesDirect() throws Exception {
        mLookup.enqueue(new MockResponse().setBody("{\"ips\":[\"127.0.0.1\"]}"));
        assertEquals("127.0.0.1", open(true, true).getURL().getHost());
        RecordedRequest lookup = mLookup.takeRequest();
        // The lookup is sent as a POST form carrying the domain and the custom parameters.
        assertEquals("POST", lookup.getMethod());
        String form = lookup.getBody().readUtf8();
        assertTrue(form.contains("domain=localhost") && form.contains("app=test"));

        // the named IP is a dead loopback address: the request falls back to the host
        mLookup.enqueue(new MockResponse().setBody("{\"ips\":[\"127.0.0.2\"]}"));
        assertEquals("localhost", open(true, true).getURL().getHost());
        // The usage data records the IP that was tried and the lookup's status code.
        assertEquals("127.0.0.2", mUsage.get("convert_ip"));
        assertEquals("200", mUsage.get("dns_code"));

        // With gslb off no lookup is made, which leaves two lookups and three page requests in
        // total.
        assertEquals("localhost", open(true, false).getURL().getHost());
        assertEquals(2, mLookup.getRequestCount());
        assertEquals(3, mTarget.getRequestCount());
    }

    @Test
    public void refusedPermissionSkipsTheLookup() throws Exception {
        // When the permission is refused, the connection goes straight to the host without any
        // lookup.
        assertEquals("localhost", open(false, true).getURL().getHost());
        assertEquals(0, mLookup.getRequestCount());
    }

    @Test
    public void executorReturnsCodeBodyAndJoinedHeader() throws Exception {
        // Two values of the same header come back as one comma-joined string.
        mLookup.enqueue(new MockResponse().setBody("{}").addHeader("X-Ip", "a").addHeader("X-Ip", "b"));
        ServerRequest.IStringResponse resp = new GslbExecutor().execute(mLookup.url("/lookup").toString(),
                Collections.singletonMap("domain", "x"), Collections.singletonMap("X-Req", "1"));
        assertEquals(200, resp.getCode());
        assertEquals("{}", resp.getBody());
        // the JDK's HttpURLConnection lists repeated header values last first, Android's in order
        assertTrue(Arrays.asList("a,b", "b,a").contains(resp.getHeader("X-Ip")));
        // The extra request header passed to execute is sent to the server.
        assertEquals("1", mLookup.takeRequest().getHeader("X-Req"));
    }
}
