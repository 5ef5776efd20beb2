/*
 * Powers a Proxmox VM on or off as the request asks. run delegates to doChangeVmPowerState and
 * wraps any Throwable in ProxmoxDiscoveryServiceException.
 */
package com.company.product.hypervisors.proxmox.discovery.core.operations;

import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;

import org.springframework.stereotype.Component;

@Component("ProxmoxChangeVmPowerStateOperation")
public class ChangeVmPowerStateOperation extends AbstractProxmoxDiscoveryOperation {

	public void run(ChangeVmPowerStateRequest request) throws ProxmoxDiscoveryServiceException {
		try{
			doChangeVmPowerState(request);
		}catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}
	
	private void doChangeVmPowerState(ChangeVmPowerStateRequest request) throws ProxmoxDiscoveryServiceException {
		// The request holds the hypervisor-neutral VM type. If the object is not the Proxmox
		// model, the cast fails with ClassCastException, which run wraps.
		VirtualMachine vm = (VirtualMachine)request.getVirtualMachine();
		VmSummaryProvider.POWER_STATE targetPowerState = request.getTargetPowerState();
		// initiateOnly is forwarded unchanged to both the power-on and power-off calls.
		boolean initiateOnly = request.isInitiateOnly();
		switch (targetPowerState) {
			case ON:
				virtualMachineService.powerOnVm(vm, initiateOnly);
				break;
			case OFF:
				virtualMachineService.powerOffVm(vm, initiateOnly);
				break;
			// Any target state other than ON or OFF is rejected with FeatureNotSupportedException,
			// which run also wraps.
			default:
				throw new FeatureNotSupportedException("unsupported target power state: " + targetPowerState);
		}
	}
}
