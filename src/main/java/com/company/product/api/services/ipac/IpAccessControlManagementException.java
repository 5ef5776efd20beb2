/*
 * Checked exception type for the IP access control API, built either from a text message or from a
 * cause.
 */
package com.company.product.api.services.ipac;

/**
 * Checked exception that the IpAccessControlManagement calls throw; a failure's cause is kept.
 */
public class IpAccessControlManagementException extends Exception {

    public IpAccessControlManagementException(String message) {
        super(message);
    }

    /**
     * With this constructor the detail message is taken from the cause, as Throwable(Throwable)
     * does.
     */
    public IpAccessControlManagementException(Throwable cause) {
        super(cause);
    }
}
