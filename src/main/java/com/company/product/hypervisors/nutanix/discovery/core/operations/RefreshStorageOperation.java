package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixStorage;
import com.company.product.hypervisors.nutanix.discovery.core.services.StorageService;
import com.company.product.services.hypervisor.interfaces.Storage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Delegates storage refresh to StorageService.
 */
@Component("NutanixRefreshStorageOperation")
public class RefreshStorageOperation extends AbstractNutanixDiscoveryOperation {

	@Autowired
	private StorageService storageService;
	
	/**
	 * Returns updated storage.
	 * 
	 * @param storage storage to refresh
	 * @return updated storage
	 * @throws NutanixDiscoveryServiceException if the refresh fails
	 */
	public Storage run(final Storage storage) throws NutanixDiscoveryServiceException {
		// A Storage that is not a NutanixStorage fails the cast with ClassCastException, which is
		// not wrapped into NutanixDiscoveryServiceException.
		return storageService.refresh((NutanixStorage) storage);
	}
	
}
