/*
 * Runs one snapshot action on a VM for a DoVmSnapshotActionRequest. run unpacks the action, VM,
 * snapshot id and description and passes them to doSnapshot, which calls the matching
 * virtualMachineService method and turns the outcome into a response. virtualMachineService is not
 * declared here and is inherited from AbstractVmwareDiscoveryOperation.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;

import org.springframework.stereotype.Component;

@Component("VmwareSnapshotOperation")
public class SnapshotOperation extends AbstractVmwareDiscoveryOperation {

	/**
	 * The cast accepts only this package's VirtualMachine. Any other type, like every failure
	 * here, is wrapped.
	 */
	public DoVmSnapshotActionResponse run(DoVmSnapshotActionRequest request) throws VmwareDiscoveryServiceException {
		try{
			return doSnapshot(request.getAction(), (VirtualMachine)request.getVirtualMachine(), request.getSnapshotId(), request.getSnapshotDescription());
		}catch(Throwable t) {
			throw new VmwareDiscoveryServiceException(t);
		}
	}

	/**
	 * Only CREATE can report failure, when createSnapshot returns false. Other actions
	 * succeed unless they throw. On success the response carries the caller's snapshotId.
	 */
	private DoVmSnapshotActionResponse doSnapshot(DoVmSnapshotActionRequest.SNAPSHOT_ACTION action, VirtualMachine vm, String snapshotId, String snapshotDescription) throws Exception{
		boolean result = false;

		switch (action){
			case CREATE:
				// The description is used only by CREATE. The other actions take just the VM and
				// the snapshot id.
				result = virtualMachineService.createSnapshot(vm, snapshotId, snapshotDescription);
				break;
			case DESTROY:
				virtualMachineService.removeSnapshot(vm, snapshotId);
				result = true;
				break;
			case REVERT:
				virtualMachineService.revertVmToSnapshot(vm, snapshotId);
				result = true;
				break;
			case CREATE_VOLATILE_OBJECT:
				virtualMachineService.createSnapshotVolatileObject(vm, snapshotId);
				result = true;
				break;
			case REPORT_VOLATILE_OBJECT_REMOVAL:
				virtualMachineService.reportSnapshotVolatileObjectRemoval(vm, snapshotId);
				result = true;
				break;
			default:
				// run wraps this exception too.
				throw new FeatureNotSupportedException("unsupported action: " + action);
		}

		// For example, CREATE of "s1" whose createSnapshot returns false gives a failed response
		// that carries no id. REVERT of "s1" that returns normally gives a succeeded response
		// carrying "s1".
		return result ? DoVmSnapshotActionResponse.succeeded().setSnapshotId(snapshotId) : DoVmSnapshotActionResponse.failed();
	}
}
