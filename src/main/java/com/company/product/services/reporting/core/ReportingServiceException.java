/*
 * Exception type of the reporting code, declared for example by ReportingIntegration's collection
 * methods. Its four constructors pass message and cause unchanged to GenericServiceException.
 */
package com.company.product.services.reporting.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the reporting service when a report can't be created or sent.
 */
public class ReportingServiceException extends GenericServiceException {

    public ReportingServiceException() {
        super();
    }

    public ReportingServiceException(String message) {
        super(message);
    }

    public ReportingServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReportingServiceException(Throwable cause) {
        super(cause);
    }
}
