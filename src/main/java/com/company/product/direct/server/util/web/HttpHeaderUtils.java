/*
 * Adds fixed security headers through AddHeaderAware, so the same code applies them to the call
 * responses and to any other object that can add a header.
 */
package com.company.product.direct.server.util.web;

/**
 * The security headers of the responses.
 */
public final class HttpHeaderUtils {

    private HttpHeaderUtils() {
    }

    /**
     * Browsers keep to HTTPS for a year.
     */
    public static void addStrictTransportSecurityHeader(AddHeaderAware response) {
        // 31536000 seconds is 365 days. includeSubDomains extends the rule to every subdomain of
        // the host.
        response.addHeader("Strict-Transport-Security", "max-age=31536000; includeSubDomains");
    }

    /**
     * No content-type sniffing, no framing by other sites, and the browser's XSS filter on.
     */
    public static void addXssProtectionHeaders(AddHeaderAware response) {
        response.addHeader("X-Content-Type-Options", "nosniff");
        response.addHeader("X-Frame-Options", "SAMEORIGIN");
        response.addHeader("X-XSS-Protection", "1; mode=block");
    }
}
