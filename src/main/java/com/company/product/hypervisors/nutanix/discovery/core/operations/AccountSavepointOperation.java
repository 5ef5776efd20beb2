/*
 * Passes a request's VM, savepoint uuids and add date to SnapshotService.discover, together with
 * an API client built for that VM. Any failure comes back wrapped in
 * NutanixDiscoveryServiceException.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.services.snapshot.SnapshotService;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Records savepoints on a Nutanix VM from the snapshots Prism holds for it.
 */
@Component("NutanixAccountSavepointOperation")
public class AccountSavepointOperation extends AbstractNutanixDiscoveryOperation {

	@Autowired
	private SnapshotService snapshotService;

	/**
	 * Any failure reaches the caller as a NutanixDiscoveryServiceException.
	 */
	public void run(AccountSavepointsRequest req) throws NutanixDiscoveryServiceException {
		try {
			// The API client is built before discover runs, so a failure to build it is wrapped
			// the same way as a discovery failure.
			snapshotService.discover(req.getVm(), req.getSavepointUuids(), req.getSavepointAddDate(),
					NutanixUtils.createApiClient(gr, req.getVm()));
		} catch (Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}
	}
}
