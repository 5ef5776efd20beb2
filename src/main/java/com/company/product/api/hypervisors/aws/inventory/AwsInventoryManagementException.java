/*
 * Declares only a cause constructor, so its message is the cause's toString, as
 * Exception(Throwable) sets it.
 */
package com.company.product.api.hypervisors.aws.inventory;

/**
 * Checked exception that the AwsInventoryManagement calls throw; a failure's cause is kept.
 */
public class AwsInventoryManagementException extends Exception {

    public AwsInventoryManagementException(Throwable cause) {
        super(cause);
    }
}
