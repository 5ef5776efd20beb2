/*
 * Powers a Hyperv VM on or off, as the request asks, through the VM service. The initiate-only
 * flag is passed along unchanged. Every failure is wrapped in a HypervDiscoveryServiceException.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;

import org.springframework.stereotype.Component;

/**
 * Registered under a Hyperv-prefixed bean name.
 */
@Component("HypervChangeVmPowerStateOperation")
public class ChangeVmPowerStateOperation extends AbstractHypervDiscoveryOperation {

	/**
	 * Unsupported target states and failed casts are wrapped too, so callers only ever see
	 * HypervDiscoveryServiceException.
	 */
	public void run(ChangeVmPowerStateRequest request) throws HypervDiscoveryServiceException {
		try{
			doChangeVmPowerState(request);
		}catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}
	
	private void doChangeVmPowerState(ChangeVmPowerStateRequest request) throws HypervDiscoveryServiceException {
		// The request must carry the Hyperv model VM. Any other implementation fails the cast,
		// and run wraps that failure.
		VirtualMachine vm = (VirtualMachine)request.getVirtualMachine();
		VmSummaryProvider.POWER_STATE targetPowerState = request.getTargetPowerState();
		// Passed unchanged to the VM service; this class does not interpret it.
		boolean initiateOnly = request.isInitiateOnly();
		// Only ON and OFF are handled, passing initiateOnly through. Any other target state throws
		// FeatureNotSupportedException.
		switch (targetPowerState) {
			case ON:
				// Example: target ON with initiateOnly true calls powerOnVm(vm, true).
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
