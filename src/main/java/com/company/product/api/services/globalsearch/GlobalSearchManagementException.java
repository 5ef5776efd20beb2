/*
 * Checked exception for the global search calls; a message or a wrapped cause is kept, and a
 * wrapped cause's toString becomes the message.
 */
package com.company.product.api.services.globalsearch;

/**
 * Checked exception that the GlobalSearchManagement calls throw; a failure's cause is kept.
 */
public class GlobalSearchManagementException extends Exception {

    public GlobalSearchManagementException(String message) {
        super(message);
    }

    public GlobalSearchManagementException(Throwable cause) {
        super(cause);
    }
}
