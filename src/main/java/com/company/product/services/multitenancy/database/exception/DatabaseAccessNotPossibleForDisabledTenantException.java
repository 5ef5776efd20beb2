/*
 * Unchecked exception, so callers need not declare or catch it. The constructors hand message and
 * cause to RuntimeException unchanged.
 */
package com.company.product.services.multitenancy.database.exception;

/**
 * Thrown when the database of a disabled tenant is asked for.
 */
public class DatabaseAccessNotPossibleForDisabledTenantException extends RuntimeException {

    public DatabaseAccessNotPossibleForDisabledTenantException() {
        super();
    }

    public DatabaseAccessNotPossibleForDisabledTenantException(String message) {
        super(message);
    }

    public DatabaseAccessNotPossibleForDisabledTenantException(String message, Throwable cause) {
        super(message, cause);
    }

    public DatabaseAccessNotPossibleForDisabledTenantException(Throwable cause) {
        super(cause);
    }
}
