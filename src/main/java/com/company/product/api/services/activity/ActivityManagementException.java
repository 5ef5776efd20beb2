/*
 * The cause constructor lets Throwable take its message from cause.toString(), or null for a null
 * cause.
 */
package com.company.product.api.services.activity;

/**
 * Checked exception that the ActivityManagement calls throw; a failure's cause is kept.
 */
public class ActivityManagementException extends Exception {

    public ActivityManagementException(String message) {
        super(message);
    }

    public ActivityManagementException(Throwable cause) {
        super(cause);
    }
}
