/*
 * Unchecked exception that takes a message and, optionally, a wrapped cause.
 */
package com.company.product.services.core.exceptions;

/**
 * Thrown when an item that was referenced can no longer be found.
 */
public class ItemNoLongerExistsException extends RuntimeException {

    public ItemNoLongerExistsException(String message) {
        super(message);
    }

    public ItemNoLongerExistsException(String message, Throwable cause) {
        super(message, cause);
    }
}
