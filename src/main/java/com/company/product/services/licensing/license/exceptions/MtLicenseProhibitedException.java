/*
 * LicenseService.validate throws this while multitenancy mode is on and the license's
 * SYS_CAN_USE_MT property is absent or anything other than "true".
 */
package com.company.product.services.licensing.license.exceptions;

/**
 * Thrown when the license type may not be installed in multitenancy mode.
 */
public class MtLicenseProhibitedException extends LicenseServiceException {

    public MtLicenseProhibitedException() {
        super();
    }

    public MtLicenseProhibitedException(String message) {
        super(message);
    }

    public MtLicenseProhibitedException(String message, Throwable cause) {
        super(message, cause);
    }

    public MtLicenseProhibitedException(Throwable cause) {
        super(cause);
    }
}
