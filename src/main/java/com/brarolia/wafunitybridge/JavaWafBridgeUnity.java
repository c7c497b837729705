package com.brarolia.wafunitybridge;

import android.app.Application;
import android.util.Log;

import com.amazonaws.waf.mobilesdk.publicmodel.WAFToken;
import com.amazonaws.waf.mobilesdk.token.WAFConfiguration;
import com.amazonaws.waf.mobilesdk.token.WAFTokenProvider;
import com.unity3d.player.UnityPlayer;

import java.net.URL;

/**
 * Bridge between Unity and the AWS WAF token provider
 */
public class JavaWafBridgeUnity {
    private static final String TAG = "JavaWafBridgeUnity";

    /**
     * field to get the WAF Token
     */

    private WAFTokenProvider tokenProvider;
    /**
     * Constructor for JavaWafBridgeUnity.
     * Initializes the WAFTokenProvider with the provided configuration.
     *
     * @param application          The Android application context.
     * @param applicationIntegrationURL The integration URL for the application.
     * @param domainName           The domain name for the WAF configuration.
     */
    public JavaWafBridgeUnity(
            Application application,
            String applicationIntegrationURL,
            String domainName) {

        try {
            // Parsing here makes a malformed string fail before the builder is called; the builder
            // then strips a trailing slash and parses again.
            URL validatedAppIntegrationURL = new URL(applicationIntegrationURL);
            WAFConfiguration configuration = WAFConfiguration.builder()
                    .applicationIntegrationURL(validatedAppIntegrationURL)
                    .domainName(domainName)
                    .backgroundRefreshEnabled(false)
                    .build();
            tokenProvider = new WAFTokenProvider(application, configuration);
        } catch (Exception e) {
            // The constructor never throws. On any failure tokenProvider stays null, and the
            // failure shows up only when requestToken reports it.
            Log.e(TAG, "Error initializing WAFTokenProvider: " + e.getMessage(), e);
            e.printStackTrace();
        }
    }


    /**
     * Requests an AWS WAF token for the configured domain.
     * On success, calls CallFromPlatform_WAFTokenReady on the Unity object "-WafIntegration".
     * On failure, calls CallFromPlatform_WAFTokenError on the Unity object "-WafIntegration".
     */
    public void requestToken() {
        // Each call starts its own thread with no de-duplication, so overlapping calls each run
        // getToken independently.
        new Thread(() -> {
            try {
                if (tokenProvider == null) {
                    // With no current activity, no message is sent at all and the Unity side gets
                    // no callback.
                    if (UnityPlayer.currentActivity != null) {
                        // UnitySendMessage is posted through runOnUiThread rather than called from
                        // this worker thread.
                        UnityPlayer.currentActivity.runOnUiThread(() -> {
                            UnityPlayer.UnitySendMessage("-WafIntegration", "CallFromPlatform_WAFTokenError", "WAF was not initialized properly.");
                        });
                    }
                    return;
                }

                final WAFToken token = tokenProvider.getToken();

                if (UnityPlayer.currentActivity != null) {
                    // A null token and a token with a null value are both reported as the same
                    // error.
                    if (token != null && token.getValue() != null) {
                        UnityPlayer.currentActivity.runOnUiThread(() -> {
                            UnityPlayer.UnitySendMessage("-WafIntegration", "CallFromPlatform_WAFTokenReady", token.getValue());
                        });
                    } else {
                        UnityPlayer.currentActivity.runOnUiThread(() -> {
                            UnityPlayer.UnitySendMessage("-WafIntegration", "CallFromPlatform_WAFTokenError", "Token could not be generated.");
                        });
                    }
                }
            } catch (Exception e) {
                if (UnityPlayer.currentActivity != null) {
                    UnityPlayer.currentActivity.runOnUiThread(() -> {
                        // Only the exception message reaches Unity, and it may be null; the full
                        // stack trace goes only to the log.
                        UnityPlayer.UnitySendMessage("-WafIntegration", "CallFromPlatform_WAFTokenError", "Exception: " + e.getMessage());
                    });
                }
                Log.e(TAG, "Exception in requestToken: " + e.getMessage(), e);
            }
        }).start();
    }



}
