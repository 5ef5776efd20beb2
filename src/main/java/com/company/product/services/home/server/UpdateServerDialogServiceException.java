/*
 * Wraps a failure in the dialog with the update server. Each of the four constructors hands its
 * message and cause unchanged to GenericServiceException, so a handler of that type catches this
 * one too.
 */
package com.company.product.services.home.server;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure talking to the update server.
 */
public class UpdateServerDialogServiceException extends GenericServiceException {

    public UpdateServerDialogServiceException() {
        super();
    }

    public UpdateServerDialogServiceException(String message) {
        super(message);
    }

    public UpdateServerDialogServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public UpdateServerDialogServiceException(Throwable cause) {
        super(cause);
    }
}
