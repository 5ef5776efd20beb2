/*
 * LicenseService.install throws this when the type resolves to TRIAL, reinstalling is not allowed,
 * and any trial row exists, whether active or not.
 */
package com.company.product.services.licensing.license.exceptions;

/**
 * Thrown when a trial license is installed again where a trial was installed before.
 */
public class TrialAlreadyExistsException extends LicenseServiceException {

    public TrialAlreadyExistsException() {
        super();
    }

    public TrialAlreadyExistsException(String message) {
        super(message);
    }

    public TrialAlreadyExistsException(String message, Throwable cause) {
        super(message, cause);
    }

    public TrialAlreadyExistsException(Throwable cause) {
        super(cause);
    }
}
