/*
 * Single GenericServiceException subtype that ProxmoxTransporterHostService uses to wrap failures
 * from its lookups.
 */
package com.company.product.hypervisors.proxmox.transporter.core;

import com.company.product.services.core.service.GenericServiceException;

public class ProxmoxTransporterHostServiceException extends GenericServiceException {

    public ProxmoxTransporterHostServiceException(Throwable cause) {
        super(cause);
    }
}
