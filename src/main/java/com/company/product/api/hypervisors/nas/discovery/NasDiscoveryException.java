/*
 * Checked exception for NAS discovery failures, built from either a message or an underlying
 * cause; the two constructors take one or the other, not both.
 */
package com.company.product.api.hypervisors.nas.discovery;

/**
 * Checked exception that the NasDiscovery calls throw; a failure's cause is kept.
 */
public class NasDiscoveryException extends Exception {

    public NasDiscoveryException(String message) {
        super(message);
    }

    public NasDiscoveryException(Throwable cause) {
        super(cause);
    }
}
