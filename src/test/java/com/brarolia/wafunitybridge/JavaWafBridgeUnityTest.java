/*
 * Checks the line the bridge sends to Unity: a ready message with a non-empty token from a live
 * server, and fixed error texts for a URL without a scheme and for a server that has stopped.
 */
package com.brarolia.wafunitybridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wafserver.WafTokenServer;

@RunWith(RobolectricTestRunner.class)
public class JavaWafBridgeUnityTest {

    @Test
    public void sendsTheTokenToUnity() throws Exception {
        WafTokenServer server = new WafTokenServer(0);
        try {
            String message = UnityExample.requestToken("http://localhost:" + server.getPort() + "/app/", "example.com");
            String ready = "-WafIntegration CallFromPlatform_WAFTokenReady ";
            // The message is passed as the assertion text so a failure shows what was sent.
            assertTrue(message, message.startsWith(ready) && message.length() > ready.length());
        } finally {
            server.stop();
        }
    }

    @Test
    public void reportsEachFailureToUnity() throws Exception {
        String error = "-WafIntegration CallFromPlatform_WAFTokenError ";
        // A URL without a scheme gives the not-initialized error.
        assertEquals(error + "WAF was not initialized properly.",
                UnityExample.requestToken("localhost/app", "example.com"));
        WafTokenServer stopped = new WafTokenServer(0);
        // Started then stopped, so its port answers nothing and the fetch fails.
        stopped.stop();
        assertEquals(error + "Token could not be generated.",
                UnityExample.requestToken("http://localhost:" + stopped.getPort(), "example.com"));
    }
}
