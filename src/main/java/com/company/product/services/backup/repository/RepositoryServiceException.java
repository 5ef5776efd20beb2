/*
 * A GenericServiceException subtype for backup repository failures; its four constructors pass the
 * message and cause unchanged, so callers can catch this service's errors apart from other
 * services' errors.
 */
package com.company.product.services.backup.repository;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the backup repository service.
 */
public class RepositoryServiceException extends GenericServiceException {

    public RepositoryServiceException() {
        super();
    }

    public RepositoryServiceException(String message) {
        super(message);
    }

    public RepositoryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public RepositoryServiceException(Throwable cause) {
        super(cause);
    }
}
