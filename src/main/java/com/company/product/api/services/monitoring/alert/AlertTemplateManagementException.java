/*
 * Being checked, it must be caught or declared wherever the alert template calls are made.
 */
package com.company.product.api.services.monitoring.alert;

/**
 * Checked exception that the AlertTemplateManagement calls throw; a failure's cause is kept.
 */
public class AlertTemplateManagementException extends Exception {

    public AlertTemplateManagementException(String message) {
        super(message);
    }

    /**
     * Throwable sets the message to cause.toString().
     */
    public AlertTemplateManagementException(Throwable cause) {
        super(cause);
    }
}
