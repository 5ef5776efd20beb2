/*
 * Adds the usual four constructors to GenericServiceException. The cause forms keep the wrapped
 * failure so it stays reachable through getCause.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of the vCloud snapshot service; other failures are wrapped in it.
 */
public class SnapshotServiceException extends GenericServiceException {

    /**
     * Sets neither a message nor a cause.
     */
    public SnapshotServiceException() {
        super();
    }

    public SnapshotServiceException(String message) {
        super(message);
    }

    public SnapshotServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SnapshotServiceException(Throwable cause) {
        super(cause);
    }
}
