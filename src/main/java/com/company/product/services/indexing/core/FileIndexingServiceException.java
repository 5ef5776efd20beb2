/*
 * Gives the file indexing service its own exception type over GenericServiceException. The four
 * usual constructors pass the message and the cause straight through.
 */
package com.company.product.services.indexing.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the file indexing service.
 */
public class FileIndexingServiceException extends GenericServiceException {

    public FileIndexingServiceException() {
        super();
    }

    public FileIndexingServiceException(String message) {
        super(message);
    }

    public FileIndexingServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileIndexingServiceException(Throwable cause) {
        super(cause);
    }
}
