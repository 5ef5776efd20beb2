/*
 * Exception for file recovery service failures; its four constructors pass a message, a cause,
 * both or neither straight to GenericServiceException and add no state of their own.
 */
package com.company.product.services.rts.file.recovery;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the file recovery service.
 */
public class FileRecoveryServiceException extends GenericServiceException {

    public FileRecoveryServiceException() {
        super();
    }

    public FileRecoveryServiceException(String message) {
        super(message);
    }

    public FileRecoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileRecoveryServiceException(Throwable cause) {
        super(cause);
    }
}
