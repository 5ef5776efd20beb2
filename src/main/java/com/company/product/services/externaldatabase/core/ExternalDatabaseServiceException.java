/*
 * Raised for failures in the external database handling. Its four constructors pass message and
 * cause straight to GenericServiceException, so callers can wrap any lower-level error.
 */
package com.company.product.services.externaldatabase.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the external database handling: its settings, a migration or a switch.
 */
public class ExternalDatabaseServiceException extends GenericServiceException {

    public ExternalDatabaseServiceException() {
        super();
    }

    public ExternalDatabaseServiceException(String message) {
        super(message);
    }

    public ExternalDatabaseServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExternalDatabaseServiceException(Throwable cause) {
        super(cause);
    }
}
