/*
 * Checked exception for the PhysicalDiscovery calls; the Throwable constructor derives its message
 * from cause.toString() when the cause is not null.
 */
package com.company.product.api.hypervisors.physical.discovery;

/**
 * Checked exception that the PhysicalDiscovery calls throw; a failure's cause is kept.
 */
public class PhysicalDiscoveryException extends Exception {

    public PhysicalDiscoveryException(String message) {
        super(message);
    }

    public PhysicalDiscoveryException(Throwable cause) {
        super(cause);
    }
}
