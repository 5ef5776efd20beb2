/*
 * Checked exception holding either a message or a wrapped cause.
 */
package com.company.product.api.services.overview;

/**
 * Checked exception that the StatisticManagement calls throw; a failure's cause is kept.
 */
public class StatisticManagementException extends Exception {

    public StatisticManagementException(String message) {
        super(message);
    }

    /**
     * With only a cause, getMessage() returns the cause's toString(); a null cause gives a null
     * message.
     */
    public StatisticManagementException(Throwable cause) {
        super(cause);
    }
}
