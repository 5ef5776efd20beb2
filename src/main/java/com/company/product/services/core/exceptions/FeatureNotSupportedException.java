/*
 * Unchecked exception with the four usual constructor forms, so any method can throw it without
 * declaring it.
 */
package com.company.product.services.core.exceptions;

/**
 * Thrown when a type, action or option is not supported by the code that got it.
 */
public class FeatureNotSupportedException extends RuntimeException {

    public FeatureNotSupportedException() {
        super();
    }

    public FeatureNotSupportedException(String message) {
        super(message);
    }

    public FeatureNotSupportedException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Given only a cause, RuntimeException uses the cause's toString as the message.
     */
    public FeatureNotSupportedException(Throwable cause) {
        super(cause);
    }
}
