/*
 * Subclass of GenericServiceException without fields; add and deploy of
 * UniversalTransporterService declare it, and its constructors only forward the message and the
 * cause.
 */
package com.company.product.services.transporter.core.universal;

import com.company.product.services.core.service.GenericServiceException;

public class UniversalTransporterServiceException extends GenericServiceException {

    public UniversalTransporterServiceException() {
        super();
    }

    public UniversalTransporterServiceException(String message) {
        super(message);
    }

    public UniversalTransporterServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public UniversalTransporterServiceException(Throwable cause) {
        super(cause);
    }
}
