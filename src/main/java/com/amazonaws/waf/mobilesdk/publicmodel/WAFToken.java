/*
 * Holds the token text returned by the token service; it is set once and never changed.
 */
package com.amazonaws.waf.mobilesdk.publicmodel;

/**
 * A token issued by the WAF token service
 */
public class WAFToken {
    private final String value;

    public WAFToken(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
