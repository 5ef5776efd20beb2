/*
 * Service exception for package storage work; its four constructors pass nothing, a message, a
 * cause, or both unchanged to GenericServiceException.
 */
package com.company.product.services.transporter.storage;

import com.company.product.services.core.service.GenericServiceException;

public class PackageStorageException extends GenericServiceException {

    public PackageStorageException() {
        super();
    }

    public PackageStorageException(String message) {
        super(message);
    }

    public PackageStorageException(String message, Throwable cause) {
        super(message, cause);
    }

    public PackageStorageException(Throwable cause) {
        super(cause);
    }
}
