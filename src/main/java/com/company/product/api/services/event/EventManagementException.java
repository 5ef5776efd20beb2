/*
 * Checked exception with a message constructor and a cause constructor, which takes its message
 * from the cause's toString.
 */
package com.company.product.api.services.event;

/**
 * Checked exception that the EventManagement calls throw; a failure's cause is kept.
 */
public class EventManagementException extends Exception {

    public EventManagementException(String message) {
        super(message);
    }

    public EventManagementException(Throwable cause) {
        super(cause);
    }
}
