/*
 * Offers a message constructor for failures raised directly and a cause constructor for failures
 * that wrap another exception.
 */
package com.company.product.api.hypervisors.backblaze.discovery;

/**
 * Checked exception that the BackblazeDiscovery calls throw; a failure's cause is kept.
 */
public class BackblazeDiscoveryException extends Exception {

    public BackblazeDiscoveryException(String message) {
        super(message);
    }

    public BackblazeDiscoveryException(Throwable cause) {
        super(cause);
    }
}
