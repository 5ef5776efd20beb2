/*
 * This exception extends GenericServiceException directly rather than LicenseServiceException, so
 * code catching LicenseServiceException does not catch it. Its constructors only pass the message
 * and cause up.
 */
package com.company.product.services.licensing.license.exceptions;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown when the new license is not compatible with the active one, for example a socket license in place of a workload license.
 */
public class IncompatibleLicenseInstallException extends GenericServiceException {

    public IncompatibleLicenseInstallException() {
        super();
    }

    public IncompatibleLicenseInstallException(String message) {
        super(message);
    }

    public IncompatibleLicenseInstallException(String message, Throwable cause) {
        super(message, cause);
    }

    public IncompatibleLicenseInstallException(Throwable cause) {
        super(cause);
    }
}
