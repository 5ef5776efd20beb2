/*
 * LicenseService.install throws this LicenseServiceException subtype when the UUID to install
 * equals the active license's UUID. It is thrown before any row is deactivated.
 */
package com.company.product.services.licensing.license.exceptions;

/**
 * Thrown when the license to install is the active license already.
 */
public class AlreadyActiveException extends LicenseServiceException {

    public AlreadyActiveException() {
        super();
    }

    public AlreadyActiveException(String message) {
        super(message);
    }

    public AlreadyActiveException(String message, Throwable cause) {
        super(message, cause);
    }

    public AlreadyActiveException(Throwable cause) {
        super(cause);
    }
}
