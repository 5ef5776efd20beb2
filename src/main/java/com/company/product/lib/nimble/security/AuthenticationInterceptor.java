package com.company.product.lib.nimble.security;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.RequestLine;
import org.apache.http.protocol.HttpContext;

/**
 * Puts the session token of the HPE Nimble Storage REST API (X-Auth-Token) on every request that
 * the accessor sends, and writes each request line to the debug logger while debug mode is on.
 * The token itself is never logged.
 */
public class AuthenticationInterceptor implements HttpRequestInterceptor {

    public static final String AUTH_TOKEN_HEADER = "X-Auth-Token";

    private static volatile boolean debugMode;

    private static volatile Logger debugLogger;

    private final Supplier<String> tokenSupplier;

    /**
     * The supplier gives the current token, or null before the session is opened.
     */
    public AuthenticationInterceptor(Supplier<String> tokenSupplier) {
        this.tokenSupplier = tokenSupplier;
    }

    public static void setDebugMode(boolean debugMode, Logger logger) {
        AuthenticationInterceptor.debugMode = debugMode;
        AuthenticationInterceptor.debugLogger = logger;
    }

    /**
     * Writes one line to the debug logger while debug mode is on.
     */
    public static void debug(String message) {
        Logger logger = debugLogger;
        if (debugMode && logger != null) {
            logger.log(Level.INFO, "HPE Nimble API: " + message); //no_translate
        }
    }

    @Override
    public void process(HttpRequest request, HttpContext context) {
        String token = tokenSupplier.get();
        if (token != null && !request.containsHeader(AUTH_TOKEN_HEADER)) {
            request.setHeader(AUTH_TOKEN_HEADER, token);
        }
        RequestLine line = request.getRequestLine();
        debug(line.getMethod() + " " + line.getUri());
    }
}
