/*
 * Checked exception for failures in savepoint facade integrations, and each constructor passes its
 * arguments directly to the matching Exception constructor.
 */
package com.company.product.services.savepoint.facade;

public class SavepointFacadeIntegrationException extends Exception {
    public SavepointFacadeIntegrationException() {
    }

    public SavepointFacadeIntegrationException(String message) {
        super(message);
    }

    public SavepointFacadeIntegrationException(String message, Throwable cause) {
        super(message, cause);
    }

    public SavepointFacadeIntegrationException(Throwable cause) {
        super(cause);
    }

    /**
     * The two flags control whether suppressed exceptions are recorded and whether a stack trace
     * is filled in.
     */
    public SavepointFacadeIntegrationException(String message, Throwable cause,
                                               boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
