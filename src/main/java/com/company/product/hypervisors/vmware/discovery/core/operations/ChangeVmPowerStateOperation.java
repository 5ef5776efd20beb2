/*
 * Turns a generic power-state request into a power-on or power-off call on the VMware VM service.
 * run is the public entry point and wraps whatever doChangeVmPowerState throws, so callers see a
 * single exception type.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;

import org.springframework.stereotype.Component;

@Component("VmwareChangeVmPowerStateOperation")
public class ChangeVmPowerStateOperation extends AbstractVmwareDiscoveryOperation {

	/**
	 * A null target power state makes the switch throw NullPointerException, which also arrives
	 * wrapped.
	 */
	public void run(ChangeVmPowerStateRequest request) throws VmwareDiscoveryServiceException {
		try{
			doChangeVmPowerState(request);
		}catch (Throwable t) {
			throw new VmwareDiscoveryServiceException(t);
		}
	}
	
	private void doChangeVmPowerState(ChangeVmPowerStateRequest request) throws Exception {
		// The request must carry the VMware model VM. Any other implementation fails the cast,
		// and run wraps that failure.
		VirtualMachine vm = (VirtualMachine)request.getVirtualMachine();
		VmSummaryProvider.POWER_STATE targetPowerState = request.getTargetPowerState();
		boolean initiateOnly = request.isInitiateOnly();
		// Only ON and OFF are handled, passing initiateOnly through. Any other target state throws
		// FeatureNotSupportedException.
		switch (targetPowerState) {
			case ON:
				// The VM service receives the cast model VM and the initiateOnly flag unchanged;
				// this class neither waits nor checks the resulting state.
				virtualMachineService.powerOnVm(vm, initiateOnly);
				break;
			case OFF:
				virtualMachineService.powerOffVm(vm, initiateOnly);
				break;
			default:
				throw new FeatureNotSupportedException("unsupported target power state: " + targetPowerState);
		}
	}
}
