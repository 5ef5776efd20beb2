/*
 * Service exception of DatabaseControlService. The four constructors pass message and cause
 * straight to GenericServiceException, and the service uses the cause-only form to wrap any
 * Throwable.
 */
package com.company.product.services.multitenancy.database;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the database control service when a tenant database can't be created, migrated or removed.
 */
public class DatabaseControlServiceException extends GenericServiceException {

    public DatabaseControlServiceException() {
        super();
    }

    public DatabaseControlServiceException(String message) {
        super(message);
    }

    public DatabaseControlServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public DatabaseControlServiceException(Throwable cause) {
        super(cause);
    }
}
