/*
 * Service exception for transporter host work; the four constructors pass nothing, a message, a
 * cause, or both unchanged to GenericServiceException.
 */
package com.company.product.services.transporter.transporterHost;

import com.company.product.services.core.service.GenericServiceException;

public class TransporterHostServiceException extends GenericServiceException {

    public TransporterHostServiceException() {
        super();
    }

    public TransporterHostServiceException(String message) {
        super(message);
    }

    public TransporterHostServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransporterHostServiceException(Throwable cause) {
        super(cause);
    }
}
