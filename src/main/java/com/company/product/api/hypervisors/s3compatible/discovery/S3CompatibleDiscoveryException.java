/*
 * Has two constructors: one takes a message only, and one wraps a cause, which sets the message to
 * the cause's toString, or to null when the cause is null.
 */
package com.company.product.api.hypervisors.s3compatible.discovery;

/**
 * Checked exception that the S3CompatibleDiscovery calls throw; a failure's cause is kept.
 */
public class S3CompatibleDiscoveryException extends Exception {

    public S3CompatibleDiscoveryException(String message) {
        super(message);
    }

    public S3CompatibleDiscoveryException(Throwable cause) {
        super(cause);
    }
}
