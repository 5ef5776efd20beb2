/*
 * Thrown by every RoleManagement method, all of which declare it.
 */
package com.company.product.api.services.userrole.role;

/**
 * Checked exception that the RoleManagement calls throw; a failure's cause is kept.
 */
public class RoleManagementException extends Exception {

    public RoleManagementException(String message) {
        super(message);
    }

    /**
     * Through Throwable, the message becomes cause.toString(), or null when the cause is null.
     */
    public RoleManagementException(Throwable cause) {
        super(cause);
    }
}
