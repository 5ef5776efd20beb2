/*
 * Checked exception for the mail notification calls, built from a message or a wrapped cause and
 * passed to Exception.
 */
package com.company.product.api.services.notification.message;

/**
 * Checked exception that the MessageNotificationManagement calls throw; a failure's cause is kept.
 */
public class MessageNotificationManagementException extends Exception {

    public MessageNotificationManagementException(String message) {
        super(message);
    }

    public MessageNotificationManagementException(Throwable cause) {
        super(cause);
    }
}
