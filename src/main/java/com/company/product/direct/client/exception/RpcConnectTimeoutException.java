/*
 * An unchecked exception that keeps the message and cause it is built with, so callers need not
 * declare it.
 */
package com.company.product.direct.client.exception;

/**
 * The remote router did not accept the connection in time.
 */
public class RpcConnectTimeoutException extends RuntimeException {

    public RpcConnectTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
