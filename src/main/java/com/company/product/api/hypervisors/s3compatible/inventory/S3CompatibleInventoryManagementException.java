/*
 * Can only wrap a cause: the message becomes the cause's toString, or null when the cause is null,
 * and no message-only constructor exists.
 */
package com.company.product.api.hypervisors.s3compatible.inventory;

/**
 * Checked exception that the S3CompatibleInventoryManagement calls throw; a failure's cause is kept.
 */
public class S3CompatibleInventoryManagementException extends Exception {

    public S3CompatibleInventoryManagementException(Throwable cause) {
        super(cause);
    }
}
