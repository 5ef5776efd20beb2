/*
 * Checked exception for the tenant management calls, built from a message or a wrapped cause and
 * passed to Exception.
 */
package com.company.product.api.services.multitenancy;

/**
 * Checked exception that the MultitenancyManagement calls throw; a failure's cause is kept.
 */
public class MultitenancyManagementException extends Exception {

    public MultitenancyManagementException(String message) {
        super(message);
    }

    public MultitenancyManagementException(Throwable cause) {
        super(cause);
    }
}
