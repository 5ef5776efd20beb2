/*
 * Checked exception that wraps any failure from the Proxmox transporter deployment operations,
 * keeping the original as its cause.
 */
package com.company.product.hypervisors.proxmox.transporter.core.integration.deploy;

public class ProxmoxTransporterDeploymentServiceException extends Exception {
    public ProxmoxTransporterDeploymentServiceException(Throwable cause) {
        super(cause);
    }
}
