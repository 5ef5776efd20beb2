/*
 * Lets callers catch backup discovery failures apart from other GenericServiceException subtypes;
 * each constructor only forwards its message and cause to the matching superclass constructor.
 */
package com.company.product.services.backup.discovery;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the backup discovery service.
 */
public class BackupDiscoveryServiceException extends GenericServiceException {

    public BackupDiscoveryServiceException() {
        super();
    }

    public BackupDiscoveryServiceException(String message) {
        super(message);
    }

    public BackupDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public BackupDiscoveryServiceException(Throwable cause) {
        super(cause);
    }
}
