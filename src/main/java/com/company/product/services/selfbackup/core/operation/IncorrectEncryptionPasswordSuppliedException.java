/*
 * Exception for a wrong encryption password. Its four constructors pass straight to
 * GenericServiceException, so callers can catch this case apart from other service failures.
 */
package com.company.product.services.selfbackup.core.operation;

import com.company.product.services.core.service.GenericServiceException;

public class IncorrectEncryptionPasswordSuppliedException extends GenericServiceException {

    public IncorrectEncryptionPasswordSuppliedException() {
        super();
    }

    public IncorrectEncryptionPasswordSuppliedException(String message) {
        super(message);
    }

    public IncorrectEncryptionPasswordSuppliedException(String message, Throwable cause) {
        super(message, cause);
    }

    public IncorrectEncryptionPasswordSuppliedException(Throwable cause) {
        super(cause);
    }
}
