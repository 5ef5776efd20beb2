/*
 * Extends Exception directly, so callers of the setup calls must catch or declare it.
 */
package com.company.product.api.hypervisors.vmware.iofilter;

/**
 * Checked exception that the SetupRtrServiceManagement calls throw; a failure's cause is kept.
 */
public class SetupRtrServiceManagementException extends Exception {

    /**
     * Used when there is only a message; getCause then returns null unless initCause is called
     * later.
     */
    public SetupRtrServiceManagementException(String message) {
        super(message);
    }

    public SetupRtrServiceManagementException(Throwable cause) {
        super(cause);
    }
}
