/*
 * Exception type of the notification report service; its constructors pass message and cause
 * unchanged to GenericServiceException.
 */
package com.company.product.services.notification.message.report;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the notification report service.
 */
public class NotificationReportServiceException extends GenericServiceException {

    public NotificationReportServiceException() {
        super();
    }

    public NotificationReportServiceException(String message) {
        super(message);
    }

    public NotificationReportServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotificationReportServiceException(Throwable cause) {
        super(cause);
    }
}
