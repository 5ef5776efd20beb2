/*
 * Exception type of the e-mail service; its constructors pass message and cause unchanged to
 * GenericServiceException.
 */
package com.company.product.services.notification.message.email;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the e-mail service when a message can't be sent.
 */
public class EmailServiceException extends GenericServiceException {

    public EmailServiceException() {
        super();
    }

    public EmailServiceException(String message) {
        super(message);
    }

    public EmailServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public EmailServiceException(Throwable cause) {
        super(cause);
    }
}
