/*
 * Can be built from a message alone or from a cause; with a cause, the message becomes the cause's
 * toString, or null when the cause is null.
 */
package com.company.product.api.hypervisors.vcloud.discovery;

/**
 * Checked exception that the VcloudDiscovery calls throw; a failure's cause is kept.
 */
public class VcloudDiscoveryException extends Exception {

    public VcloudDiscoveryException(String message) {
        super(message);
    }

    public VcloudDiscoveryException(Throwable cause) {
        super(cause);
    }
}
