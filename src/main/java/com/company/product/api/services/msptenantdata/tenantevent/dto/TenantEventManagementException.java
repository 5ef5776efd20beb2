/*
 * Reports a failed tenant event operation, from a message or a wrapped cause; with a cause,
 * getMessage returns the cause's toString.
 */
package com.company.product.api.services.msptenantdata.tenantevent.dto;

/**
 * Checked exception that the TenantEventManagement calls throw; a failure's cause is kept.
 */
public class TenantEventManagementException extends Exception {

    public TenantEventManagementException(String message) {
        super(message);
    }

    public TenantEventManagementException(Throwable cause) {
        super(cause);
    }
}
