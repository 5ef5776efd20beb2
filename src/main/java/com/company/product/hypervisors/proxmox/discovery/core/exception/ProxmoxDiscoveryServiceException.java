/*
 * Proxmox discovery service exception whose four constructors pass the message and cause straight
 * to GenericServiceException; the identification service wraps the failures of its lookups in this
 * type.
 */
package com.company.product.hypervisors.proxmox.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Generic Service Exception
 */
public class ProxmoxDiscoveryServiceException extends GenericServiceException {

	public ProxmoxDiscoveryServiceException() {
		super();
	}

	public ProxmoxDiscoveryServiceException(String message) {
		super(message);
	}

	public ProxmoxDiscoveryServiceException(String message, Throwable cause) {
		super(message,cause);
	}

	public ProxmoxDiscoveryServiceException(Throwable cause) {
		super(cause);
	}

}
