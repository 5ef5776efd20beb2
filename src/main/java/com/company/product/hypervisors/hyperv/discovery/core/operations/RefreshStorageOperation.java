/*
 * Refreshes a Storage by passing it as a Path to PathService.refresh and returning the result.
 * There is no try block, so whatever refresh throws reaches the caller as is, without being
 * wrapped.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.services.PathService;
import com.company.product.services.hypervisor.interfaces.Storage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Delegates the refresh of a host folder to PathService.
 */
@Component("HypervRefreshStorageOperation")
public class RefreshStorageOperation extends AbstractHypervDiscoveryOperation {

	/**
	 * This is the only collaborator. The operation adds nothing beyond the cast and the
	 * delegation.
	 */
	@Autowired
	private PathService pathService;
	
	/**
	 * Returns updated storage.
	 * 
	 * @param storage storage to refresh
	 * @return updated storage
	 * @throws HypervDiscoveryServiceException if the refresh fails
	 */
	public Storage run(final Storage storage) throws HypervDiscoveryServiceException {
		// A Storage that is not a Path fails the cast with ClassCastException, which is not
		// wrapped into HypervDiscoveryServiceException.
		return pathService.refresh((Path) storage);
	}
	
}
