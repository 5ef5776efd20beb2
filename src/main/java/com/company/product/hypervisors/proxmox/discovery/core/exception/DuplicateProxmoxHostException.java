/*
 * Checked exception that carries the discovery item already holding the host, so the catcher can
 * read it back through getExistingDi.
 */
package com.company.product.hypervisors.proxmox.discovery.core.exception;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;

public class DuplicateProxmoxHostException extends Exception {

	private ProxmoxDiscoveryItem existingDi;
	
	public DuplicateProxmoxHostException(ProxmoxDiscoveryItem existingDi) {
		this.existingDi = existingDi;
	}
	
	public ProxmoxDiscoveryItem getExistingDi() {
		return existingDi;
	}
	
}
