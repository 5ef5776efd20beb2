/*
 * Exception type extending GenericServiceException. Its four constructors pass nothing, a message,
 * a message and cause, or a cause straight to the superclass.
 */
package com.company.product.services.hypervisor.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class DirectConnectTransporterServiceException extends GenericServiceException {
    public DirectConnectTransporterServiceException() {
    }

    public DirectConnectTransporterServiceException(String message) {
        super(message);
    }

    public DirectConnectTransporterServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public DirectConnectTransporterServiceException(Throwable cause) {
        super(cause);
    }
}
