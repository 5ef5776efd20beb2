/*
 * Unchecked exception, so callers need not declare it; the four constructors mirror
 * RuntimeException's message and cause variants and pass their arguments straight to it.
 */
package com.company.product.services.multitenancy.core.exceptions;

/**
 * Thrown when the current thread has no valid tenant identifier.
 */
public class FatalMultitenancyException extends RuntimeException {

    public FatalMultitenancyException() {
        super();
    }

    public FatalMultitenancyException(String message) {
        super(message);
    }

    public FatalMultitenancyException(String message, Throwable cause) {
        super(message, cause);
    }

    public FatalMultitenancyException(Throwable cause) {
        super(cause);
    }
}
