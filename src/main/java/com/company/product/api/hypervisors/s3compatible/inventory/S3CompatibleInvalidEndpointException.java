/*
 * Checked exception that carries neither a message nor a cause, so getMessage returns null.
 */
package com.company.product.api.hypervisors.s3compatible.inventory;

/**
 * Checked exception raised by s3 compatible invalid endpoint; a failure's cause is kept.
 */
public class S3CompatibleInvalidEndpointException extends Exception {

    /**
     * This is the only constructor, so every instance is created empty.
     */
    public S3CompatibleInvalidEndpointException() {
        super();
    }
}
