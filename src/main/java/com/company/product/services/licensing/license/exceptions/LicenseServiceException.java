/*
 * This is the parent of the AlreadyActive, InvalidMed, MtLicenseProhibited and TrialAlreadyExists
 * exceptions. LicenseService also uses it to wrap any failure in open, openPublicKey and
 * readPublicKey.
 */
package com.company.product.services.licensing.license.exceptions;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the license service when a license can't be read, validated or installed.
 */
public class LicenseServiceException extends GenericServiceException {

    public LicenseServiceException() {
        super();
    }

    public LicenseServiceException(String message) {
        super(message);
    }

    public LicenseServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public LicenseServiceException(Throwable cause) {
        super(cause);
    }
}
