/*
 * Passes a savepoint accounting request for a Hyperv VM to the snapshot service: the VM, the
 * savepoint UUIDs and the add date. Any failure along the way comes back to the caller as a
 * HypervDiscoveryServiceException.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.snapshot.SnapshotService;
import com.company.product.hypervisors.hyperv.discovery.core.services.snapshot.SnapshotServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;


import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Extends the generic base rather than the Hyperv one, so it injects its own SnapshotService.
 */
@Component("HypervAccountSavepointOperation")
public class AccountSavepointOperation extends AbstractDiscoveryOperation {

	/**
	 * Injected here because this class does not inherit the Hyperv services from
	 * AbstractHypervDiscoveryOperation.
	 */
	@Autowired
	private SnapshotService snapshotService;
	
	/**
	 * Any failure, including unchecked exceptions and errors, reaches the caller as a
	 * HypervDiscoveryServiceException.
	 */
	public void run(AccountSavepointsRequest req) throws HypervDiscoveryServiceException {
		try{
			// The request's three values are passed on unchanged; no checks are made here.
			doAccount(req.getVm(), req.getSavepointUuids(), req.getSavepointAddDate());
		}catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}
	
	/**
	 * Savepoint accounting is fully delegated to the snapshot service with the request's UUIDs and
	 * add date.
	 */
	private void doAccount(VirtualMachine vm, String[] savepointUuids, DateTime savepointAddDate) throws SnapshotServiceException {
		snapshotService.discover(vm, savepointUuids, savepointAddDate);
	}
}
