/*
 * CheckMonitoringForLicenseComplianceOperation wraps every failure of a monitoring usage update in
 * this type. The four constructors pass message and cause unchanged to GenericServiceException.
 */
package com.company.product.services.licensing.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown when the licensed usage of jobs or items can't be updated.
 */
public class UpdateUsageStateInfoException extends GenericServiceException {

    public UpdateUsageStateInfoException() {
        super();
    }

    public UpdateUsageStateInfoException(String message) {
        super(message);
    }

    public UpdateUsageStateInfoException(String message, Throwable cause) {
        super(message, cause);
    }

    public UpdateUsageStateInfoException(Throwable cause) {
        super(cause);
    }
}
