/*
 * Callers of downloadTrapsMib must catch or declare this.
 */
package com.company.product.api.services.util.expert.snmp;

/**
 * Checked exception that the ExpertSnmpIntegrationManagement calls throw; a failure's cause is kept.
 */
public class ExpertSnmpIntegrationManagementException extends Exception {

    public ExpertSnmpIntegrationManagementException(String message) {
        super(message);
    }

    /**
     * Exception(Throwable) sets the message to cause.toString() for a non-null cause, so
     * getMessage() still has text.
     */
    public ExpertSnmpIntegrationManagementException(Throwable cause) {
        super(cause);
    }
}
