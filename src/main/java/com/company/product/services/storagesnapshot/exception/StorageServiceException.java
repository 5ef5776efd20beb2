/*
 * Base error type of the storage snapshot services. Its four constructors pass message and cause
 * straight to GenericServiceException, and StorageNotFoundException extends it.
 */
package com.company.product.services.storagesnapshot.exception;

import com.company.product.services.core.service.GenericServiceException;

public class StorageServiceException extends GenericServiceException {

    public StorageServiceException() {
        super();
    }

    public StorageServiceException(String message) {
        super(message);
    }

    public StorageServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public StorageServiceException(Throwable cause) {
        super(cause);
    }
}
