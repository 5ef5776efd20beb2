/*
 * Wrapper exception of AlertTemplateService, which uses the cause constructor around every failure
 * it catches, its own exceptions included.
 */
package com.company.product.services.monitoring.alert.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the alert template service.
 */
public class AlertTemplateServiceException extends GenericServiceException {

    /**
     * The four constructors forward to the matching GenericServiceException constructors.
     */
    public AlertTemplateServiceException() {
        super();
    }

    public AlertTemplateServiceException(String message) {
        super(message);
    }

    public AlertTemplateServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public AlertTemplateServiceException(Throwable cause) {
        super(cause);
    }
}
