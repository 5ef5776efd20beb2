/*
 * Refreshes a datastore by casting the given Storage to Datastore and passing it to
 * datastoreService. Any Exception, a failed cast included, is wrapped in
 * VmwareDiscoveryServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.services.hypervisor.interfaces.Storage;

import org.springframework.stereotype.Component;

/**
 * Delegates storage refresh to DatastoreService.
 */
@Component("VmwareRefreshStorageOperation")
public class RefreshStorageOperation extends AbstractVmwareDiscoveryOperation {

	/**
	 * Returns the updated datastore. A Storage that is not a VMware datastore fails the cast.
	 */
	public Storage run(final Storage storage) throws VmwareDiscoveryServiceException {
		try {
			return datastoreService.refresh((Datastore) storage);
		} catch (Exception e) {
			// Only Exception is caught, so an Error from the refresh propagates unwrapped.
			throw new VmwareDiscoveryServiceException(e);
		}
	}
}
