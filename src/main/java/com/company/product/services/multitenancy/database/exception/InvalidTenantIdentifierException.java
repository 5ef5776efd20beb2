/*
 * Unchecked exception that callers need not declare. Each constructor passes its message and cause
 * to RuntimeException as given.
 */
package com.company.product.services.multitenancy.database.exception;

/**
 * Thrown when a data source is asked for with no valid tenant identifier.
 */
public class InvalidTenantIdentifierException extends RuntimeException {

    public InvalidTenantIdentifierException() {
        super();
    }

    public InvalidTenantIdentifierException(String message) {
        super(message);
    }

    public InvalidTenantIdentifierException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidTenantIdentifierException(Throwable cause) {
        super(cause);
    }
}
