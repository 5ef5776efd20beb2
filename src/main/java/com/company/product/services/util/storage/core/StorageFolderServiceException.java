/*
 * Signals that StorageFolderService got an invalid folder name or could not create or write a
 * folder; the constructors pass the message and cause on to GenericServiceException.
 */
package com.company.product.services.util.storage.core;

import com.company.product.services.core.service.GenericServiceException;

public class StorageFolderServiceException extends GenericServiceException {

    public StorageFolderServiceException() {
        super();
    }

    public StorageFolderServiceException(String message) {
        super(message);
    }

    public StorageFolderServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public StorageFolderServiceException(Throwable cause) {
        super(cause);
    }
}
