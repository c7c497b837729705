/*
 * Runs WAFTokenProvider under Robolectric, which supplies the Application and CookieManager,
 * against a local WafTokenServer, and against a server that always answers 503. It covers a
 * synchronous fetch with its cookie, a token arriving from the background thread, and where the
 * retry loop stops.
 */
package com.amazonaws.waf.mobilesdk.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.amazonaws.waf.mobilesdk.publicmodel.WAFToken;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wafserver.WafTokenServer;

@RunWith(RobolectricTestRunner.class)
public class WAFTokenProviderTest {
    private WafTokenServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 gives each test a fresh free port.
        server = new WafTokenServer(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static WAFConfiguration.Build configuration(int port) {
        return WAFConfiguration.builder().applicationIntegrationURL("http://localhost:" + port + "/app")
                .domainName("example.com");
    }

    @Test
    public void fetchesATokenOnEachCallAndSetsTheCookie() {
        WAFTokenProvider provider = new WAFTokenProvider(RuntimeEnvironment.getApplication(),
                configuration(server.getPort()).backgroundRefreshEnabled(false).build());
        WAFToken token = provider.getToken();
        // The part before the first dot is the Base64url domain, so decoding it to example.com
        // shows the request carried the domain.
        String domain = token.getValue().substring(0, token.getValue().indexOf('.'));
        assertEquals("example.com", new String(Base64.getUrlDecoder().decode(domain), StandardCharsets.UTF_8));
        assertTrue(CookieManager.getInstance().getCookie("https://example.com")
                .contains("aws-waf-token=" + token.getValue()));
        // The server adds a random nonce, so a second synchronous call, which fetches anew, gives
        // a different value.
        assertNotEquals(token.getValue(), provider.getToken().getValue());
    }

    @Test
    public void backgroundRefreshFetchesOnItsOwnThread() throws Exception {
        WAFTokenProvider provider = new WAFTokenProvider(RuntimeEnvironment.getApplication(),
                configuration(server.getPort()).build());
        WAFToken token = null;
        // Polls up to 100 times 50 ms, about 5 s, since the first fetch runs on the refresher
        // thread.
        for (int i = 0; i < 100 && (token = provider.getToken()) == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(token);
    }

    @Test
    public void failedFetchesGiveNoTokenAndStopAtTheRetryLimit() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            requests.incrementAndGet();
            // 503 with length -1 sends no body, so every fetch fails.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        try {
            int port = failing.getAddress().getPort();
            // This synchronous provider makes one request and gets null.
            assertNull(new WAFTokenProvider(RuntimeEnvironment.getApplication(),
                    configuration(port).backgroundRefreshEnabled(false).build()).getToken());
            WAFTokenProvider provider = new WAFTokenProvider(RuntimeEnvironment.getApplication(), configuration(port)
                    .maxErrorTokenRefreshDelayMSec(10).maxRetryCount(2).continueRetryAfterLimitReached(false).build());
            for (int i = 0; i < 100 && requests.get() < 3; i++) {
                Thread.sleep(50);
            }
            // Extra wait so a request past the limit would be counted before the check.
            Thread.sleep(200);
            assertNull(provider.getToken());
            assertEquals(3, requests.get());
        } finally {
            failing.stop(0);
        }
    }
}
