/*
 * Thrown by every UserManagement method, all of which declare it.
 */
package com.company.product.api.services.userrole.user;

/**
 * Checked exception that the UserManagement calls throw; a failure's cause is kept.
 */
public class UserManagementException extends Exception {

    public UserManagementException(String message) {
        super(message);
    }

    /**
     * Through Throwable, the message becomes cause.toString(), or null for a null cause.
     */
    public UserManagementException(Throwable cause) {
        super(cause);
    }
}
