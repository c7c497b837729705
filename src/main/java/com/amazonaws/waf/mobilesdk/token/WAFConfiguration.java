/*
 * Holds the settings for fetching a token through WAFTokenProvider, made by a staged builder that
 * requires the application integration URL first and then the domain name; only after both are set
 * can the optional setters and build() be called. build() passes the builder to the private
 * constructor, which checks the delays, URL, domain name, cookie path and retry count, and throws
 * IllegalArgumentException at the first bad value. The URL loses one trailing slash and is stored
 * both as a string and as a URL. The cookie domain is derived from the domain name. Once built,
 * the object only exposes getters.
 */
package com.amazonaws.waf.mobilesdk.token;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Configurations to be set for calling getToken in {@link WAFTokenProvider}
 */

public class WAFConfiguration {
    private String applicationIntegrationURL;
    private URL applicationIntegrationURLObject;
    /**
     * cookieDomain is always "." followed by domainName, set by the constructor and never given
     * directly.
     */
    private String domainName, cookieDomain;
    private boolean setTokenCookie;
    private String tokenCookiePath;
    /**
     * Always within 88 to 300 inclusive once constructed.
     */
    private long tokenRefreshDelaySec;
    /**
     * 0 to 100 when supplied, or Integer.MAX_VALUE when the builder left it null.
     */
    private int maxRetryCount;
    /**
     * Always greater than 0 and at most 30000 once constructed.
     */
    private long maxErrorTokenRefreshDelayMSec;
    private boolean backgroundRefreshEnabled;
    private boolean continueRetryAfterLimitReached;

    public long getTokenRefreshDelaySec() {
        return tokenRefreshDelaySec;
    }

    public long getMaxErrorTokenRefreshDelayMSec() {
        return maxErrorTokenRefreshDelayMSec;
    }

    public String getApplicationIntegrationURL() {
        return applicationIntegrationURL;
    }

    /**
     * Parsed from the same slash-stripped string that getApplicationIntegrationURL returns, so the
     * two always agree.
     */
    public URL getApplicationIntegrationURLObject() {
        return applicationIntegrationURLObject;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public boolean isBackgroundRefreshEnabled() {
        return backgroundRefreshEnabled;
    }

    public boolean isSetTokenCookie() {
        return setTokenCookie;
    }

    public String getDomainName() {
        return domainName;
    }

    /**
     * For domain name "example.com" this returns ".example.com".
     */
    public String getCookieDomain() {
        return cookieDomain;
    }

    public String getTokenCookiePath() {
        return tokenCookiePath;
    }

    public boolean isContinueRetryAfterLimitReached() {
        return continueRetryAfterLimitReached;
    }

    /**
     * Only reached through build(). A failed check throws out of the constructor, so no partly
     * checked instance is ever returned.
     */
    private WAFConfiguration(WAFConfigurationBuilder wafConfigurationBuilder) {
        // Validation for the configuration
        // Validate the token refresh delay and error token refresh delay
        if (wafConfigurationBuilder.tokenRefreshDelaySec > 300L ||
                wafConfigurationBuilder.tokenRefreshDelaySec < 88L) {
            // Both bounds are inclusive: 88 and 300 pass, 87 and 301 fail, and the builder default
            // of 88 passes.
            String errorMsg = String.format("Token Refresh delay must be >= %d and <= %d seconds but found %d",
                    88L, 300L, wafConfigurationBuilder.tokenRefreshDelaySec);
            throw new IllegalArgumentException(errorMsg);
        }
        // Zero and negatives fail and 30000 passes. The builder default of 5000 passes.
        if (wafConfigurationBuilder.maxErrorTokenRefreshDelayMSec <= 0
                || wafConfigurationBuilder.maxErrorTokenRefreshDelayMSec > 30000L) {
            String errorMsg = String.format("Max retry delay must be > 0 and <= %d milli seconds", 30000L);
            throw new IllegalArgumentException(errorMsg);
        }

        // Application integration URL can be either String or URL object
        // We will store the value as a URL object
        try {
            // If both the string and the URL form are set, the string wins and the URL object is
            // ignored.
            if (wafConfigurationBuilder.applicationIntegrationURL != null) {
                String validatedApplicationIntegrationURL = wafConfigurationBuilder.applicationIntegrationURL;
                // Strip trailing slash
                if (validatedApplicationIntegrationURL.endsWith("/")) {
                    validatedApplicationIntegrationURL = validatedApplicationIntegrationURL
                            .substring(0, validatedApplicationIntegrationURL.length() - 1);
                }
                this.applicationIntegrationURL = validatedApplicationIntegrationURL;
                // A string with no known protocol makes new URL throw MalformedURLException, which
                // is rethrown below as IllegalArgumentException.
                this.applicationIntegrationURLObject = new URL(this.applicationIntegrationURL);
            } else if (wafConfigurationBuilder.applicationIntegrationURLObject != null){
                // The URL object goes through toString so the same slash stripping applies, and a
                // new URL is built rather than the caller's being kept.
                String validatedApplicationIntegrationURL = wafConfigurationBuilder.applicationIntegrationURLObject.toString();
                // Strip trailing slash
                if (validatedApplicationIntegrationURL.endsWith("/")) {
                    validatedApplicationIntegrationURL = validatedApplicationIntegrationURL
                            .substring(0, validatedApplicationIntegrationURL.length() - 1);
                }
                this.applicationIntegrationURL = validatedApplicationIntegrationURL;
                this.applicationIntegrationURLObject = new URL(this.applicationIntegrationURL);
            } else {
                // This IllegalArgumentException is not caught by the MalformedURLException handler
                // and leaves the constructor as is.
                throw new IllegalArgumentException("Mandatory field Application Integration URL is missing");
            }

        } catch (MalformedURLException me) {
            throw new IllegalArgumentException("Found malformed application integration url", me);
        }

        // Validation to check that the provided domain name should not be considered as a URL
        try {
            URI uri = new URI(wafConfigurationBuilder.domainName);

            // Verify that there is no scheme within the provided domain name
            if (uri.getScheme() != null) {
                throw new IllegalArgumentException("Domain Name isn't valid as it contains scheme");
            }

            // Verify that there is no query within the provided domain name
            if (uri.getQuery() != null && !uri.getQuery().isEmpty()) {
                throw new IllegalArgumentException("Domain Name isn't valid as it contains query");
            }

            // Prefix a scheme so that path and port of the domain name can be checked
            String domainNameWithScheme = "http://"+wafConfigurationBuilder.domainName;
            URI uriWithScheme = new URI(domainNameWithScheme);

            // "example.com/api" gives path "/api" and "example.com/" gives "/", and both are
            // rejected. A bare "example.com" gives an empty path and passes.
            if (uriWithScheme.getPath() != null && !uriWithScheme.getPath().isEmpty()) {
                throw new IllegalArgumentException("Domain Name isn't valid as it contains path");
            }

            // "example.com:8443" gives port 8443 and is rejected. With no port, getPort returns
            // -1.
            if (uriWithScheme.getPort() != -1) {
                throw new IllegalArgumentException("Domain Name isn't valid as it contains port");
            }
        } catch (URISyntaxException ue) {
            // Raised by either URI parse, for example when the name contains a space.
            throw new IllegalArgumentException("Domain Name provided isn't a valid URI string", ue);
        }

        // Validation for token cookie path format: should start with /
        if (!wafConfigurationBuilder.tokenCookiePath.startsWith("/")) {
            throw new IllegalArgumentException("tokenCookiePath should start with /");
        }

        this.domainName = wafConfigurationBuilder.domainName;
        this.cookieDomain = "." + wafConfigurationBuilder.domainName;

        // Set optional values
        this.setTokenCookie = wafConfigurationBuilder.setTokenCookie;
        this.tokenCookiePath = wafConfigurationBuilder.tokenCookiePath;
        this.tokenRefreshDelaySec = wafConfigurationBuilder.tokenRefreshDelaySec;
        // If the maxRetryCount is not provided, it falls back to Integer.MAX_VALUE
        // MAX retry count can't be > 100
        if (wafConfigurationBuilder.maxRetryCount != null) {
            // Inclusive range: 0 and 100 pass, -1 and 101 fail.
            if (wafConfigurationBuilder.maxRetryCount < 0 ||
                    wafConfigurationBuilder.maxRetryCount > 100) {
                String errorMsg = String.format("Max retry before return callback must be < %d and >=  0",
                        100);
                throw new IllegalArgumentException(errorMsg);
            }
        } else {
            // A null count selects Integer.MAX_VALUE without going through the 0 to 100 check
            // above.
            wafConfigurationBuilder.maxRetryCount = Integer.MAX_VALUE;
        }
        this.maxRetryCount = wafConfigurationBuilder.maxRetryCount;
        this.maxErrorTokenRefreshDelayMSec = wafConfigurationBuilder.maxErrorTokenRefreshDelayMSec;
        this.backgroundRefreshEnabled = wafConfigurationBuilder.backgroundRefreshEnabled;
        this.continueRetryAfterLimitReached = wafConfigurationBuilder.continueRetryAfterLimitReached;
    }

    /**
     * The return type exposes only the URL step. Each step's return type exposes the next, so
     * domainName cannot be skipped at compile time.
     */
    public static ApplicationIntegrationURL builder() {
        return new WAFConfigurationBuilder();
    }

    /**
     * One object implements all three steps and returns itself from every setter. Its
     * WAFConfigurationBuilder return types satisfy the Build and DomainName signatures through
     * covariant returns.
     */
    static class WAFConfigurationBuilder implements ApplicationIntegrationURL, Build, DomainName {
        /**
         * The defaults are 88 seconds, 5000 ms, a null retry count, background refresh on, cookie
         * set, path "/" and continue-retry on, and each of them passes the constructor's checks.
         */
        private long tokenRefreshDelaySec = 88L;
        private long maxErrorTokenRefreshDelayMSec = 5000L;
        /**
         * Boxed so that null can mean "not given", which the constructor replaces with
         * Integer.MAX_VALUE.
         */
        private Integer maxRetryCount;
        private boolean backgroundRefreshEnabled = true;
        private boolean setTokenCookie = true;
        private String tokenCookiePath = "/";
        private String applicationIntegrationURL;
        private URL applicationIntegrationURLObject;
        private String domainName;
        private boolean continueRetryAfterLimitReached = true;

        private WAFConfigurationBuilder() {}

        public WAFConfigurationBuilder tokenRefreshDelaySec(long tokenRefreshDelaySec) {
            this.tokenRefreshDelaySec = tokenRefreshDelaySec;
            return this;
        }

        public WAFConfigurationBuilder maxErrorTokenRefreshDelayMSec(long maxErrorTokenRefreshDelayMSec) {
            this.maxErrorTokenRefreshDelayMSec = maxErrorTokenRefreshDelayMSec;
            return this;
        }

        public WAFConfigurationBuilder maxRetryCount(Integer maxRetryCount) {
            this.maxRetryCount = maxRetryCount;
            return this;
        }

        public WAFConfigurationBuilder backgroundRefreshEnabled(boolean backgroundRefreshEnabled) {
            this.backgroundRefreshEnabled = backgroundRefreshEnabled;
            return this;
        }

        public WAFConfigurationBuilder setTokenCookie(boolean setTokenCookie) {
            this.setTokenCookie = setTokenCookie;
            return this;
        }

        public WAFConfigurationBuilder tokenCookiePath(String tokenCookiePath) {
            this.tokenCookiePath = tokenCookiePath;
            return this;
        }

        public WAFConfigurationBuilder continueRetryAfterLimitReached(boolean continueRetryAfterLimitReached) {
            this.continueRetryAfterLimitReached = continueRetryAfterLimitReached;
            return this;
        }
        @Override
        public DomainName applicationIntegrationURL(String applicationIntegrationURL) {
            // Only the string field is set. The constructor prefers it over the URL field when
            // both are present.
            this.applicationIntegrationURL = applicationIntegrationURL;
            return this;
        }

        @Override
        public DomainName applicationIntegrationURL(URL applicationIntegrationURL) {
            // Stored as given. Slash stripping and reparsing happen in the constructor.
            this.applicationIntegrationURLObject = applicationIntegrationURL;
            return this;
        }

        public WAFConfigurationBuilder domainName(String domainName) {
            // No checks happen here. Scheme, query, path and port are all checked at build time.
            this.domainName = domainName;
            return this;
        }

        /**
         * All validation happens here, so any IllegalArgumentException comes from this call rather
         * than from the setters.
         */
        public WAFConfiguration build() {return new WAFConfiguration(this);}
    }

    /**
     * Builder step setting the mandatory Application Integration URL
     */
    public interface ApplicationIntegrationURL {
        /**
         * Either overload satisfies this step. Both lead to the domain name step.
         */
        DomainName applicationIntegrationURL(String applicationIntegrationURL);
        DomainName applicationIntegrationURL(URL applicationIntegrationURL);
    }

    /**
     * Builder step setting the mandatory Domain Name
     */
    public interface DomainName {
        Build domainName(String domainName);
    }

    /**
     * set tokenRefreshDelaySec, maxErrorTokenRefreshDelayMSec, maxRetryCount,
     * backgroundRefreshEnabled, setTokenCookie, tokenCookiePath
     * continueRetryAfterLimitReached and create the configuration
     */
    public interface Build {
        /**
         * The setters may be called in any order and repeated, and the last value wins.
         */
        Build tokenRefreshDelaySec(long tokenRefreshDelaySec);
        Build maxErrorTokenRefreshDelayMSec(long maxErrorTokenRefreshDelayMSec);
        Build maxRetryCount(Integer maxRetryCount);
        Build backgroundRefreshEnabled(boolean backgroundRefreshEnabled);
        Build setTokenCookie(boolean setTokenCookie);
        Build tokenCookiePath(String tokenCookiePath);
        Build continueRetryAfterLimitReached(boolean continueRetryAfterLimitReached);
        /**
         * Throws IllegalArgumentException when any value fails the constructor's checks.
         */
        WAFConfiguration build();
    }
}
