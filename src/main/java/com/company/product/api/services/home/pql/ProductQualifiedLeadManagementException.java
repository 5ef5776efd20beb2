/*
 * Checked exception for the ProductQualifiedLeadManagement calls. It is built from a message or
 * from a wrapped cause, and a cause's toString becomes the message.
 */
package com.company.product.api.services.home.pql;

/**
 * Checked exception that the ProductQualifiedLeadManagement calls throw; a failure's cause is kept.
 */
public class ProductQualifiedLeadManagementException extends Exception {

    public ProductQualifiedLeadManagementException(String message) {
        super(message);
    }

    public ProductQualifiedLeadManagementException(Throwable cause) {
        super(cause);
    }
}
