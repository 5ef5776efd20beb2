/*
 * Provides a message constructor for failures raised directly and a cause constructor for failures
 * that wrap another exception.
 */
package com.company.product.api.hypervisors.hyperv.discovery;

/**
 * Checked exception that the HypervDiscovery calls throw; a failure's cause is kept.
 */
public class HypervDiscoveryException extends Exception {

    public HypervDiscoveryException(String message) {
        super(message);
    }

    public HypervDiscoveryException(Throwable cause) {
        super(cause);
    }
}
