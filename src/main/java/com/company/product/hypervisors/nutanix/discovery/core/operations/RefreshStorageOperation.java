/*
 * Casts the given Storage to a StorageContainer and returns whatever
 * StorageContainerService.refresh gives back, with no locking or exception wrapping of its own.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.services.StorageContainerService;
import com.company.product.services.hypervisor.interfaces.Storage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Delegates the refresh of a storage container to StorageContainerService.
 */
@Component("NutanixRefreshStorageOperation")
public class RefreshStorageOperation extends AbstractNutanixDiscoveryOperation {

	/**
	 * All the work of run happens in this service; the operation keeps no state of its own.
	 */
	@Autowired
	private StorageContainerService storageContainerService;
	
	/**
	 * Returns updated storage.
	 * 
	 * @param storage storage to refresh
	 * @return updated storage
	 * @throws NutanixDiscoveryServiceException if the refresh fails
	 */
	public Storage run(final Storage storage) throws NutanixDiscoveryServiceException {
		// A Storage that is not a StorageContainer fails the cast with ClassCastException, which is
		// not wrapped into NutanixDiscoveryServiceException.
		return storageContainerService.refresh((StorageContainer) storage);
	}
	
}
