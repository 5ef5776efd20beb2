/*
 * Exception(Throwable) sets the message to the cause's toString, because this is the only
 * constructor.
 */
package com.company.product.api.hypervisors.azure.inventory;

/**
 * Checked exception that the AzureInventoryManagement calls throw; a failure's cause is kept.
 */
public class AzureInventoryManagementException extends Exception {

    public AzureInventoryManagementException(Throwable cause) {
        super(cause);
    }
}
