/*
 * A distinct GenericServiceException subtype with no fields; the no-argument, message,
 * message-and-cause and cause constructors each call the matching superclass constructor and do
 * nothing else.
 */
package com.company.product.services.transporter.core.integration;

import com.company.product.services.core.service.GenericServiceException;

public class TransporterServiceIntegrationException extends GenericServiceException {

    public TransporterServiceIntegrationException() {
        super();
    }

    public TransporterServiceIntegrationException(String message) {
        super(message);
    }

    public TransporterServiceIntegrationException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransporterServiceIntegrationException(Throwable cause) {
        super(cause);
    }
}
