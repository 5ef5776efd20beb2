/*
 * Reports a failed tenant agenda operation, from a message or a wrapped cause.
 */
package com.company.product.api.services.msptenantdata.tenantagenda;

/**
 * Checked exception that the TenantAgendaManagement calls throw; a failure's cause is kept.
 */
public class TenantAgendaManagementException extends Exception {

    public TenantAgendaManagementException(String message) {
        super(message);
    }

    /**
     * With a cause, getMessage returns the cause's toString.
     */
    public TenantAgendaManagementException(Throwable cause) {
        super(cause);
    }
}
