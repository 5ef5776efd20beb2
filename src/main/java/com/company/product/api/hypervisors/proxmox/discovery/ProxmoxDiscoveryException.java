/*
 * Checked exception for the ProxmoxDiscovery calls; the Throwable constructor derives its message
 * from cause.toString() when the cause is not null.
 */
package com.company.product.api.hypervisors.proxmox.discovery;

/**
 * Checked exception that the ProxmoxDiscovery calls throw; a failure's cause is kept.
 */
public class ProxmoxDiscoveryException extends Exception {

    public ProxmoxDiscoveryException(String message) {
        super(message);
    }

    public ProxmoxDiscoveryException(Throwable cause) {
        super(cause);
    }
}
