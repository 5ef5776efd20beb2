/*
 * Checked exception carrying either a message or a wrapped cause; the cause constructor takes its
 * message from the cause's toString.
 */
package com.company.product.api.services.calendar;

/**
 * Checked exception that the CalendarManagement calls throw; a failure's cause is kept.
 */
public class CalendarManagementException extends Exception {

    public CalendarManagementException(String message) {
        super(message);
    }

    public CalendarManagementException(Throwable cause) {
        super(cause);
    }
}
