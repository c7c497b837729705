/*
 * Tests the WAFConfiguration builder: the defaults it fills in, that a trailing slash is dropped
 * from the integration URL whether given as a string or a URL, and that each broken rule makes
 * build throw IllegalArgumentException.
 */
package com.amazonaws.waf.mobilesdk.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.Test;

public class WAFConfigurationTest {
    private static final String URL_STRING = "https://waf.example.com/app";

    /**
     * A builder with a good URL and the given domain, so each broken case changes only one thing.
     */
    private static WAFConfiguration.Build valid(String domainName) {
        return WAFConfiguration.builder().applicationIntegrationURL(URL_STRING).domainName(domainName);
    }

    @Test
    public void buildsAValidConfiguration() throws Exception {
        WAFConfiguration configuration = WAFConfiguration.builder()
                .applicationIntegrationURL(URL_STRING + "/").domainName("example.com").build();
        // The trailing slash given above is gone from both the string and the URL object.
        assertEquals(URL_STRING, configuration.getApplicationIntegrationURL());
        assertEquals(URL_STRING, configuration.getApplicationIntegrationURLObject().toString());
        // The cookie domain is the domain with a leading dot.
        assertEquals(".example.com", configuration.getCookieDomain());
        // Defaults: retries 100 is accepted below, yet unset means Integer.MAX_VALUE; refresh 88
        // s, error delay 5000 ms, cookie path slash, both flags on.
        assertEquals(Integer.MAX_VALUE, configuration.getMaxRetryCount());
        assertEquals(88L, configuration.getTokenRefreshDelaySec());
        assertEquals(5000L, configuration.getMaxErrorTokenRefreshDelayMSec());
        assertEquals("/", configuration.getTokenCookiePath());
        assertTrue(configuration.isBackgroundRefreshEnabled() && configuration.isSetTokenCookie());

        configuration = WAFConfiguration.builder().applicationIntegrationURL(new URL(URL_STRING + "/"))
                .domainName("example.com").maxRetryCount(100).build();
        assertEquals(URL_STRING, configuration.getApplicationIntegrationURL());
        assertEquals(100, configuration.getMaxRetryCount());
    }

    @Test
    public void rejectsEachBrokenRule() {
        // Each entry breaks one rule: refresh delay 87 and 301 s, error delay 0 and 30001 ms, a
        // null URL or one without a scheme, a domain with a scheme, path, port or query, a cookie
        // path without a leading slash, and retry counts -1 and 101.
        WAFConfiguration.Build[] broken = {
                valid("example.com").tokenRefreshDelaySec(87),
                valid("example.com").tokenRefreshDelaySec(301),
                valid("example.com").maxErrorTokenRefreshDelayMSec(0),
                valid("example.com").maxErrorTokenRefreshDelayMSec(30001),
                WAFConfiguration.builder().applicationIntegrationURL((String) null).domainName("example.com"),
                WAFConfiguration.builder().applicationIntegrationURL("waf.example.com").domainName("example.com"),
                valid("https://example.com"),
                valid("example.com/path"),
                valid("example.com:8080"),
                valid("example.com?a=b"),
                valid("example.com").tokenCookiePath("cookie"),
                valid("example.com").maxRetryCount(-1),
                valid("example.com").maxRetryCount(101),
        };
        for (WAFConfiguration.Build build : broken) {
            // The method reference defers build so assertThrows sees the exception.
            assertThrows(IllegalArgumentException.class, build::build);
        }
    }
}
