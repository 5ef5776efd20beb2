/*
 * Because only a cause constructor exists, the message is taken from the cause's toString.
 */
package com.company.product.api.hypervisors.backblaze.inventory;

/**
 * Checked exception that the BackblazeInventoryManagement calls throw; a failure's cause is kept.
 */
public class BackblazeInventoryManagementException extends Exception {

    public BackblazeInventoryManagementException(Throwable cause) {
        super(cause);
    }
}
