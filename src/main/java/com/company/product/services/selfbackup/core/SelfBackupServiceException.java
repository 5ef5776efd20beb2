/*
 * The self-backup service's subtype of GenericServiceException. Its four constructors pass the
 * message and cause to the superclass unchanged.
 */
package com.company.product.services.selfbackup.core;

import com.company.product.services.core.service.GenericServiceException;

public class SelfBackupServiceException extends GenericServiceException {

    public SelfBackupServiceException() {
        super();
    }

    public SelfBackupServiceException(String message) {
        super(message);
    }

    public SelfBackupServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SelfBackupServiceException(Throwable cause) {
        super(cause);
    }
}
