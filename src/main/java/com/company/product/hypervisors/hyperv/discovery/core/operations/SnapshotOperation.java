/*
 * Carries out a VM snapshot action on a Hyper-V VM, requested through the generic hypervisor
 * interface. run unpacks the request and casts its VM. doSnapshot dispatches the action to the
 * matching virtualMachineService call and turns the outcome into a succeeded or failed response.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;

import org.springframework.stereotype.Component;

@Component("HypervSnapshotOperation")
public class SnapshotOperation extends AbstractHypervDiscoveryOperation {

	/**
	 * The cast accepts only this package's VirtualMachine. Any other type, like every failure
	 * here, is wrapped.
	 */
	public DoVmSnapshotActionResponse run(DoVmSnapshotActionRequest request) throws HypervDiscoveryServiceException {
		try{
			return doSnapshot(request.getAction(), (VirtualMachine)request.getVirtualMachine(), request.getSnapshotId(), request.getSnapshotDescription());
		}catch(Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}

	/**
	 * Only CREATE can report failure, and only when createSnapshot returns null. Other actions
	 * succeed unless they throw. On success the response carries the caller's snapshotId, not
	 * snapshotInstanceId.
	 */
	private DoVmSnapshotActionResponse doSnapshot(DoVmSnapshotActionRequest.SNAPSHOT_ACTION action, VirtualMachine vm, String snapshotId, String snapshotDescription) throws Exception{
		String snapshotInstanceId = null;
		boolean result = false;

		// A null action throws NullPointerException from the switch itself, which run also wraps.
		switch (action){
			case CREATE:
				snapshotInstanceId = virtualMachineService.createSnapshot(vm, snapshotId, snapshotDescription);
				if (snapshotInstanceId != null){
					result = true;
				}
				break;
			// DESTROY, REVERT and the two volatile-object actions return nothing, so getting past
			// the call counts as success.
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

		// e.g. CREATE with a null instance id gives failed() with no snapshot id; every other path
		// that reaches here gives succeeded() carrying snapshotId.
		return result ? DoVmSnapshotActionResponse.succeeded().setSnapshotId(snapshotId) : DoVmSnapshotActionResponse.failed();
	}
}
