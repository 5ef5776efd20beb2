/*
 * An unchecked exception that carries a message and its cause, so no throws clause is needed.
 */
package com.company.product.direct.client.exception;

/**
 * The remote host refused the connection.
 */
public class RpcHttpHostConnectException extends RuntimeException {

    public RpcHttpHostConnectException(String message, Throwable cause) {
        super(message, cause);
    }
}
