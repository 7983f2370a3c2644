/*
 * Drives the account feature through Request objects the way the engine does, checking both the
 * value each call returns at once and the answers it delivers later through its callback. It then
 * checks the annotation-driven API service layer against local mock servers. Each callback answer
 * from invoke goes into the per-test queue mCallbacks, and next runs the main looper before taking
 * one. setUpHttps runs before each test but does its work only once, leaving the HTTPS proxy
 * pointed at the shared server sApi, which tearDownHttps stops after the class. The HTTP proxy
 * settings are changed only inside the two API service tests, which restore them in finally
 * blocks.
 */
package com.meizu.flyme.dsextension.features.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.meizu.flyme.dsextension.data.net.ApiServiceFactory;
import com.meizu.flyme.dsextension.data.net.HttpClient;
import com.meizu.flyme.dsextension.data.net.http.API;
import com.meizu.flyme.dsextension.data.net.http.Method;

import io.reactivex.Observable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.brivirel.bridge.NativeInterface;
import org.brivirel.bridge.Request;
import org.brivirel.bridge.Response;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * service.account invoked like the engine does, and the HTTP layer under getProfile. The fixed
 * https user-info host is reached through JVM settings only: a loopback tunnel proxy with a
 * certificate for that host, trusted while HttpClient builds its client (once, at the first test:
 * after Robolectric has set up the security providers). JDK TLS with Conscrypt as first provider
 * fails, hence Conscrypt off.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountTest {
    /**
     * System properties this class may change. The first setup copies whichever already have a
     * value into sSaved, so restore can put that value back or clear a key that had none.
     */
    private static final String[] KEYS = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
            "javax.net.ssl.trustStoreType", "https.proxyHost", "https.proxyPort", "http.proxyHost", "http.proxyPort"};
    /**
     * Holds only keys that had a value before the first setup; a key missing here is cleared on
     * restore rather than set.
     */
    private static final Properties sSaved = new Properties();
    /**
     * One mock server acts as both the tunnel proxy and the user-info host. It stays null until
     * the first setUpHttps, so it also serves as the run-once guard.
     */
    private static MockWebServer sApi;

    /**
     * A blocking queue, so next can wait up to ten seconds for an answer instead of failing when
     * none has arrived yet.
     */
    private final LinkedBlockingQueue<Response> mCallbacks = new LinkedBlockingQueue<>();

    @Before
    public void setUpHttps() throws Exception {
        // Later tests reuse the server and the HttpClient built during the first run.
        if (sApi != null) return;
        for (String key : KEYS) {
            if (System.getProperty(key) != null) sSaved.setProperty(key, System.getProperty(key));
        }
        // A generated certificate whose subject alternative name is the user-info host, so
        // hostname checks pass even though the TLS peer is the local server.
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("open-api.flyme.cn").build();
        File store = File.createTempFile("trust", ".p12");
        store.deleteOnExit();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with null streams creates an empty store, which then receives the single trusted
        // entry.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("api", cert.certificate());
        try (FileOutputStream out = new FileOutputStream(store)) {
            keyStore.store(out, "secret".toCharArray());
        }
        // The JVM's default trust manager reads these properties, so they must be in place before
        // HttpClient.getInstance builds its client.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // Forces the singleton to build now, while the temporary trust store is in effect.
        HttpClient.getInstance();
        // Clears only the trust-store keys again; the https proxy keys set below stay in place for
        // the rest of the class.
        restore("javax.net.ssl.");

        sApi = new MockWebServer();
        // Serves TLS with the same certificate. The true flag makes the server act as a tunnel
        // proxy that expects a CONNECT before the real request.
        sApi.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true);
        sApi.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse peek() { // each connection starts with a CONNECT
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The tunnel request gets a plain reply, after which the socket switches to TLS
                // and the proxied request follows on it.
                if ("CONNECT".equals(request.getMethod())) {
                    return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
                }
                // Any path other than /v2/me gets a 404.
                if (!"/v2/me".equals(request.getRequestUrl().encodedPath())) return new MockResponse().setResponseCode(404);
                // Only the token value good yields a code 200 envelope with profile fields. Any
                // other value, a missing one included, gets code 401 in the body while the HTTP
                // status stays 200.
                String token = request.getRequestUrl().queryParameter("access_token");
                return new MockResponse().setBody("good".equals(token)
                        ? "{\"code\":200,\"message\":\"\",\"value\":{\"openId\":\"o-7\",\"nickname\":\"Ann\",\"icon\":\"a.png\"}}"
                        : "{\"code\":401,\"message\":\"invalid token\"}");
            }
        });
        sApi.start();
        // The proxy is set only after the trust keys are restored, so getProfile's HTTPS requests
        // from any test tunnel through sApi.
        System.setProperty("https.proxyHost", sApi.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(sApi.getPort()));
    }

    @AfterClass
    public static void tearDownHttps() throws IOException {
        // Null when setup never ran, for example when every test was skipped.
        if (sApi != null) sApi.shutdown();
        // Only the proxy keys are left to restore: setUpHttps already put back the trust keys, and
        // each test that touches the http keys restores them itself.
        restore("https.");
    }

    /**
     * Resets each KEYS entry that starts with prefix to its saved value, or clears it if none was
     * saved. For example, prefix https. touches only https.proxyHost and https.proxyPort.
     */
    private static void restore(String prefix) {
        for (String key : KEYS) {
            if (!key.startsWith(prefix)) continue;
            if (sSaved.containsKey(key)) System.setProperty(key, sSaved.getProperty(key));
            else System.clearProperty(key);
        }
    }

    /**
     * Builds a fresh activity and request for each call. The return value is the synchronous
     * answer, such as Response.ASYNC or an error, while each callback answer is added to
     * mCallbacks.
     */
    private Response invoke(String action, String params) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Request request = new Request();
        request.setAction(action);
        request.setRawParams(params);
        request.setPackage("com.example.quick");
        request.setNativeInterface(new NativeInterface(activity));
        request.setCallback(mCallbacks::add);
        return new Account().invoke(request);
    }

    /**
     * Runs pending main-looper tasks first so answers posted there reach the queue, then waits up
     * to ten seconds and requires code 0 before returning the JSON content.
     */
    private JSONObject next() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Response response = mCallbacks.poll(10, TimeUnit.SECONDS);
        assertEquals(response.toString(), 0, response.getCode());
        return (JSONObject) response.getContent();
    }

    @Test
    public void getProvider() {
        // getProvider answers synchronously with the feature's fixed provider name.
        assertEquals("MeiZu", invoke("getProvider", null).getContent());
    }

    @Test
    public void authorizeGrantsCodeOrToken() throws Exception {
        // A code grant returns state s1 unchanged, together with a non-empty code.
        assertSame(Response.ASYNC, invoke("authorize", "{type:'code',redirectUri:'https://q.example/cb',state:'s1'}"));
        JSONObject code = next();
        assertEquals("s1", code.getString("state"));
        assertTrue(code.getString("code").length() > 0);

        // A token grant returns a bearer token with a positive lifetime, the basic-info scope and
        // state s2 unchanged.
        assertSame(Response.ASYNC, invoke("authorize", "{type:'token',redirectUri:'https://q.example/cb',state:'s2'}"));
        JSONObject token = next();
        assertTrue(token.getString("accessToken").length() > 0);
        assertEquals("bearer", token.getString("tokenType"));
        assertTrue(token.getLong("expiresIn") > 0);
        assertEquals("uc_basic_info", token.getString("scope"));
        assertEquals("s2", token.getString("state"));
    }

    @Test
    public void authorizeAndActionErrors() throws Exception {
        // Empty params and params with no type are refused synchronously, and an unknown action
        // gives NO_ACTION.
        assertSame(Response.ERROR, invoke("authorize", ""));
        assertSame(Response.ERROR, invoke("authorize", "{redirectUri:'https://q.example/cb'}"));
        assertSame(Response.NO_ACTION, invoke("logout", null));

        // A type without a redirectUri is still accepted as asynchronous; the refusal arrives
        // through the callback with code 200 and invalid_request as its content code.
        assertSame(Response.ASYNC, invoke("authorize", "{type:'code'}"));
        shadowOf(Looper.getMainLooper()).idle();
        // An untimed poll is enough here because idling the looper has already delivered the
        // refusal.
        Response refused = mCallbacks.poll();
        assertEquals(200, refused.getCode());
        assertEquals("invalid_request", ((JSONObject) refused.getContent()).getString("code"));
    }

    @Test
    public void getProfileFromUserInfoServer() throws Exception {
        // The token good makes the dispatcher return a profile, and the feature exposes the
        // server's icon field as avatar.
        assertSame(Response.ASYNC, invoke("getProfile", "{token:'good'}"));
        JSONObject profile = next();
        assertEquals("o-7", profile.getString("openId"));
        assertEquals("Ann", profile.getString("nickname"));
        assertEquals("a.png", profile.getString("avatar"));
    }

    @Test
    public void getProfileErrors() throws Exception {
        // With no params there is no token, so the error is immediate. The expired token does
        // reach the server, gets code 401, and the callback then receives Response.ERROR itself.
        assertSame(Response.ERROR, invoke("getProfile", null));
        assertSame(Response.ASYNC, invoke("getProfile", "{token:'expired'}"));
        assertSame(Response.ERROR, mCallbacks.poll(10, TimeUnit.SECONDS));
    }

    /**
     * Three method shapes for ApiServiceFactory: a GET returning an Observable, a blocking form
     * POST, and a method with no API annotation.
     */
    public interface EchoService {
        @API(url = "http://api.test/echo")
        Observable<Echo> query(java.util.Map<String, String> params);

        @API(url = "http://api.test/echo", method = Method.POST)
        Echo form(java.util.Map<String, String> params);

        Echo unset(java.util.Map<String, String> params);
    }

    /**
     * Target of the response body; the assertions expect its fields to be filled by name from the
     * JSON keys.
     */
    public static class Echo {
        public String name;
        public List<Integer> n;
    }

    @Test
    public void apiServiceSendsGetAndPost() throws Exception {
        // An HTTP proxy pointed at this server lets requests to the annotated host reach it
        // without DNS, which is why the recorded request line carries the absolute URL.
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("{\"name\":\"a\",\"n\":[1,2]}"));
            server.enqueue(new MockResponse().setBody("{\"name\":\"b\"}"));
            System.setProperty("http.proxyHost", server.getHostName());
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
            EchoService service = ApiServiceFactory.get(EchoService.class);

            // The space in the value is sent as %20 in the query, not as a plus sign.
            Echo echo = service.query(Collections.singletonMap("q", "x y")).blockingFirst();
            assertEquals("a", echo.name);
            assertEquals(List.of(1, 2), echo.n);
            assertEquals("GET http://api.test/echo?q=x%20y HTTP/1.1", server.takeRequest().getRequestLine());

            // The POST sends the same map as a form body, with the same %20 encoding.
            assertEquals("b", service.form(Collections.singletonMap("q", "x y")).name);
            RecordedRequest post = server.takeRequest();
            assertEquals("POST", post.getMethod());
            assertEquals("q=x%20y", post.getBody().readUtf8());
        } finally {
            restore("http.");
        }
    }

    @Test
    public void apiServiceErrors() throws Exception {
        EchoService service = ApiServiceFactory.get(EchoService.class);
        try {
            // A method without the API annotation fails when called, with this
            // IllegalStateException message.
            service.unset(null);
            throw new AssertionError("no failure");
        } catch (IllegalStateException e) {
            assertEquals("API not set for Request", e.getMessage());
        }
        // Starting and then stopping a server leaves a local port that refuses connections. The
        // proxied GET therefore fails, and the Observable reports an IOException rather than
        // throwing.
        MockWebServer closed = new MockWebServer();
        closed.start();
        closed.shutdown();
        try {
            System.setProperty("http.proxyHost", closed.getHostName());
            System.setProperty("http.proxyPort", String.valueOf(closed.getPort()));
            service.query(Collections.emptyMap()).test().assertError(IOException.class);
        } finally {
            restore("http.");
        }
    }
}
