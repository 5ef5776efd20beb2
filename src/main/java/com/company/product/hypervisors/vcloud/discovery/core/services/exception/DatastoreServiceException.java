/*
 * Adds the usual four constructors to GenericServiceException. The cause form is the one that
 * wraps another failure, keeping it as the cause for later inspection.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of the vCloud datastore service; other failures are wrapped in it.
 */
public class DatastoreServiceException extends GenericServiceException {

    /**
     * Sets neither a message nor a cause.
     */
    public DatastoreServiceException() {
        super();
    }

    public DatastoreServiceException(String message) {
        super(message);
    }

    public DatastoreServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public DatastoreServiceException(Throwable cause) {
        super(cause);
    }
}
