/*
 * Checked exception that carries a message and, when present, the cause of a failed request from
 * HttpUtils.
 */
package com.company.product.utils.net;

/**
 * Thrown when an HTTP request made by {@link HttpUtils} fails.
 */
public class HttpUtilsException extends Exception {

    public HttpUtilsException(String message) {
        super(message);
    }

    public HttpUtilsException(String message, Throwable cause) {
        super(message, cause);
    }
}
