/*
 * Gets tokens by an HTTP GET to the integration URL plus /token with the URL-encoded domain, and,
 * when the configuration asks, stores each token as the aws-waf-token cookie for that domain. With
 * background refresh on, the constructor starts one daemon thread that fetches at once and then
 * reschedules itself, and getToken only reads the last token stored. Without it, no thread exists
 * and each getToken call fetches on the caller's thread. A non-200 status or an I/O error yields
 * null rather than an exception.
 */
package com.amazonaws.waf.mobilesdk.token;

import android.app.Application;
import android.webkit.CookieManager;

import com.amazonaws.waf.mobilesdk.publicmodel.WAFToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Gets tokens from the WAF token service set in a {@link WAFConfiguration}
 */
public class WAFTokenProvider {
    private final WAFConfiguration configuration;
    private final ScheduledExecutorService refresher;
    /**
     * Written by the refresher thread and read by getToken callers on other threads, hence
     * volatile.
     */
    private volatile WAFToken token;
    /**
     * Read and written only inside refresh, which runs on the single refresher thread.
     */
    private int failedFetches;

    /**
     * With background refresh enabled, the first fetch starts at once on a background thread.
     */
    public WAFTokenProvider(Application application, WAFConfiguration configuration) {
        this.configuration = configuration;
        if (configuration.isBackgroundRefreshEnabled()) {
            refresher = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "WAFTokenRefresh");
                // A daemon thread does not by itself keep the JVM running.
                thread.setDaemon(true);
                return thread;
            });
            refresher.execute(this::refresh);
        } else {
            refresher = null;
        }
    }

    /**
     * With background refresh enabled, returns the last token fetched (null before the first);
     * otherwise fetches a new token now and returns null when that fails.
     */
    public WAFToken getToken() {
        return configuration.isBackgroundRefreshEnabled() ? token : fetchToken();
    }

    private void refresh() {
        WAFToken fetched = fetchToken();
        if (fetched != null) {
            token = fetched;
            // A success clears the count, so the retry limit counts only consecutive failures.
            failedFetches = 0;
            refresher.schedule(this::refresh, configuration.getTokenRefreshDelaySec(), TimeUnit.SECONDS);
        } else if (++failedFetches < configuration.getMaxRetryCount()
                || configuration.isContinueRetryAfterLimitReached()) {
            // With a limit of 2 and no retrying past it, the first failure (count 1) reschedules
            // and the second (count 2) ends the loop, so the thread makes two fetches in all.
            refresher.schedule(this::refresh, configuration.getMaxErrorTokenRefreshDelayMSec(), TimeUnit.MILLISECONDS);
        }
    }

    private WAFToken fetchToken() {
        try {
            URL url = new URL(configuration.getApplicationIntegrationURL() + "/token?domain="
                    + URLEncoder.encode(configuration.getDomainName(), "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                // Any status but 200 gives null without reading a body.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                }
                String value = body.toString("UTF-8");
                if (configuration.isSetTokenCookie()) {
                    CookieManager.getInstance().setCookie("https://" + configuration.getDomainName(),
                            "aws-waf-token=" + value + "; Domain=" + configuration.getCookieDomain()
                                    + "; Path=" + configuration.getTokenCookiePath());
                }
                return new WAFToken(value);
            } finally {
                // Runs on every way out, including the non-200 return.
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
