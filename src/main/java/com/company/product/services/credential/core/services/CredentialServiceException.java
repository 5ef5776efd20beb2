/*
 * The checked exception of the credential services, with the same four constructors as its parent.
 */
package com.company.product.services.credential.core.services;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure reading or changing the stored credentials.
 */
public class CredentialServiceException extends GenericServiceException {

    public CredentialServiceException() {
        super();
    }

    public CredentialServiceException(String message) {
        super(message);
    }

    public CredentialServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public CredentialServiceException(Throwable cause) {
        super(cause);
    }
}
