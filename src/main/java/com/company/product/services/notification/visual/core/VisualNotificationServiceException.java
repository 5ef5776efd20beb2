/*
 * Exception type of the visual notification service; its constructors pass message and cause
 * unchanged to GenericServiceException.
 */
package com.company.product.services.notification.visual.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the visual notification service.
 */
public class VisualNotificationServiceException extends GenericServiceException {

    public VisualNotificationServiceException() {
        super();
    }

    public VisualNotificationServiceException(String message) {
        super(message);
    }

    public VisualNotificationServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public VisualNotificationServiceException(Throwable cause) {
        super(cause);
    }
}
