/*
 * Refreshes one storage by handing it to StorageService and returning the result.
 */
package com.company.product.hypervisors.proxmox.discovery.core.operations;

import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.services.StorageService;
import com.company.product.services.hypervisor.interfaces.Storage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("ProxmoxRefreshStorageOperation")
public class RefreshStorageOperation extends AbstractProxmoxDiscoveryOperation {

	@Autowired
	private StorageService storageService;
	
	/**
	 * Returns updated storage.
	 * 
	 * @param storage storage to refresh
	 * @return updated storage
	 * @throws ProxmoxDiscoveryServiceException if the refresh fails
	 */
	public Storage run(final Storage storage) throws ProxmoxDiscoveryServiceException {
		// The argument must be a ProxmoxStorage, otherwise the cast throws ClassCastException.
		// Nothing here catches it, and no ProxmoxDiscoveryServiceException is raised in this
		// method itself.
		return storageService.refresh((ProxmoxStorage) storage);
	}
	
}
