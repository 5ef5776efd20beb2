/*
 * The type the licensing operations use to wrap any Throwable they catch, as
 * CheckJobForLicenseComplianceOperation does. The constructors forward message and cause to
 * GenericServiceException.
 */
package com.company.product.services.licensing.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the licensing service and its operations.
 */
public class LicensingServiceException extends GenericServiceException {

    public LicensingServiceException() {
        super();
    }

    public LicensingServiceException(String message) {
        super(message);
    }

    public LicensingServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public LicensingServiceException(Throwable cause) {
        super(cause);
    }
}
