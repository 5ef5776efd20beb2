/*
 * Gives the licensing job status service its own GenericServiceException subtype. The four
 * constructors only pass the message and cause up, so callers can catch it by type while it
 * otherwise behaves like its parent.
 */
package com.company.product.services.licensing.jobStatus;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the licensing job status service.
 */
public class LicensingJobStatusServiceException extends GenericServiceException {

    public LicensingJobStatusServiceException() {
        super();
    }

    public LicensingJobStatusServiceException(String message) {
        super(message);
    }

    public LicensingJobStatusServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public LicensingJobStatusServiceException(Throwable cause) {
        super(cause);
    }
}
