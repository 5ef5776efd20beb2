/*
 * LicenseService.validate throws this when the license has a non-empty maintenance end date and
 * LicensingUtils.isInvalidMed rejects it against the product's release date.
 */
package com.company.product.services.licensing.license.exceptions;

/**
 * Thrown when the license's maintenance end date is not valid.
 */
public class InvalidMedException extends LicenseServiceException {

    public InvalidMedException() {
        super();
    }

    public InvalidMedException(String message) {
        super(message);
    }

    public InvalidMedException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidMedException(Throwable cause) {
        super(cause);
    }
}
