/*
 * Adds savepoint records to a VM by passing the request's VM, savepoint uuids and add date to the
 * VM service, which does all the work.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;

import org.springframework.stereotype.Component;

/**
 * Records the savepoints (snapshots) a job made on a VM.
 */
@Component("VmwareAccountSavepointOperation")
public class AccountSavepointOperation extends AbstractVmwareDiscoveryOperation {

	/**
	 * Any failure, including unchecked exceptions and errors, reaches the caller as a
	 * VmwareDiscoveryServiceException.
	 */
	public void run(AccountSavepointsRequest request) throws VmwareDiscoveryServiceException {
		try {
			// The date is passed through as given, so the caller decides the recorded add time.
			virtualMachineService.addSavepoint(request.getVm(), request.getSavepointUuids(), request.getSavepointAddDate());
		} catch (Throwable t) {
			throw new VmwareDiscoveryServiceException(t);
		}
	}
}
