/*
 * Failure of the encryption service, built either from a message or from a cause, each passed
 * straight to the GenericServiceException constructor.
 */
package com.company.product.hypervisors.aws.encryption.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the AWS encryption (KMS key) service.
 */
public class EncryptionServiceException extends GenericServiceException {

    public EncryptionServiceException(String message) {
        super(message);
    }

    public EncryptionServiceException(Throwable cause) {
        super(cause);
    }
}
