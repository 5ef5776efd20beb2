/*
 * Provides a message constructor for failures raised directly and a cause constructor for failures
 * that wrap another exception.
 */
package com.company.product.api.hypervisors.hpe3par.discovery;

/**
 * Checked exception that the Hpe3ParDiscovery calls throw; a failure's cause is kept.
 */
public class Hpe3ParDiscoveryException extends Exception {

    public Hpe3ParDiscoveryException(String message) {
        super(message);
    }

    public Hpe3ParDiscoveryException(Throwable cause) {
        super(cause);
    }
}
