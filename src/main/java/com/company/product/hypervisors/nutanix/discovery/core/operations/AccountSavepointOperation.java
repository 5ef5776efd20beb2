package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.snapshot.SnapshotService;
import com.company.product.hypervisors.nutanix.discovery.core.services.snapshot.SnapshotServiceException;
import com.company.product.libs.nutanix.service.NutanixService;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Extends the generic base rather than the Nutanix one, so it injects its own SnapshotService.
 */
@Component("NutanixAccountSavepointOperation")
public class AccountSavepointOperation extends AbstractDiscoveryOperation {

	@Autowired
	private SnapshotService snapshotService;
	
	/**
	 * Any failure, including unchecked exceptions and errors, reaches the caller as a
	 * NutanixDiscoveryServiceException.
	 */
	public void run(AccountSavepointsRequest req) throws NutanixDiscoveryServiceException {
		try{
			doAccount(req.getNutanixService(), req.getVm(), req.getSavepointUuids(), req.getSavepointAddDate());
		}catch (Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}
	}
	
	/**
	 * Savepoint accounting is fully delegated to the snapshot service with the request's UUIDs and
	 * add date.
	 */
	private void doAccount(NutanixService nutanixService, VirtualMachine vm, String[] savepointUuids, DateTime savepointAddDate) throws SnapshotServiceException {
		snapshotService.discover(nutanixService, vm, savepointUuids, savepointAddDate);
	}
}
