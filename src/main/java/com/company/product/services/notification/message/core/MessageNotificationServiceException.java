/*
 * Exception type of the message notification service; its four constructors pass message and cause
 * unchanged to GenericServiceException.
 */
package com.company.product.services.notification.message.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the message notification service.
 */
public class MessageNotificationServiceException extends GenericServiceException {

    public MessageNotificationServiceException() {
        super();
    }

    public MessageNotificationServiceException(String message) {
        super(message);
    }

    public MessageNotificationServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public MessageNotificationServiceException(Throwable cause) {
        super(cause);
    }
}
