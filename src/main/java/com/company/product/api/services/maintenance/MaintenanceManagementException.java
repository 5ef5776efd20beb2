/*
 * Being checked, it must be caught or declared by every caller of a method that throws it.
 */
package com.company.product.api.services.maintenance;

/**
 * Checked exception that the MaintenanceManagement calls throw; a failure's cause is kept.
 */
public class MaintenanceManagementException extends Exception {

    public MaintenanceManagementException(String message) {
        super(message);
    }

    /**
     * Throwable sets the message to cause.toString() here.
     */
    public MaintenanceManagementException(Throwable cause) {
        super(cause);
    }
}
