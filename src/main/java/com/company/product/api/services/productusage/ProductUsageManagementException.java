/*
 * Checked exception built from either a message or a wrapped cause.
 */
package com.company.product.api.services.productusage;

/**
 * Checked exception that the ProductUsageManagement calls throw; a failure's cause is kept.
 */
public class ProductUsageManagementException extends Exception {

    public ProductUsageManagementException(String message) {
        super(message);
    }

    /**
     * With only a cause, the message becomes the cause's toString(); with a null cause it stays
     * null.
     */
    public ProductUsageManagementException(Throwable cause) {
        super(cause);
    }
}
