/*
 * Checked exception for NetApp discovery failures, made either from a message or from a cause.
 */
package com.company.product.api.hypervisors.netapp.discovery;

/**
 * Checked exception that the NetAppDiscovery calls throw; a failure's cause is kept.
 */
public class NetAppDiscoveryException extends Exception {

    public NetAppDiscoveryException(String message) {
        super(message);
    }

    public NetAppDiscoveryException(Throwable cause) {
        super(cause);
    }
}
