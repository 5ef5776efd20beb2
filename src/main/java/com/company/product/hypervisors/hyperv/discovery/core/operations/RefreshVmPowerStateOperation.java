/*
 * Updates only a VM's stored power state and update time, from a lookup of its Hyper-V instance.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.utils.DatetimeUtils;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;

import org.springframework.stereotype.Component;

@Component("HypervRefreshVmPowerStateOperation")
public class RefreshVmPowerStateOperation extends AbstractHypervDiscoveryOperation {
	
	/**
	 * Reads the VM's status from its registered host and saves the mapped power state with a fresh
	 * update time. There is no lock and no UUID check. Any failure is wrapped, and since the save
	 * comes last, nothing is saved.
	 */
	public void run(VirtualMachine vm) throws HypervDiscoveryServiceException {
		try{
			// The parameter is replaced by the reattached instance, so the setters and the save
			// act on that instance, not on the caller's object.
			vm = gr.reattach(vm);
			Msvm_ComputerSystem hypervVm = HypervUtils.createVm(gr, vm);
			// resolvePowerState maps the looked-up computer system. The VM's condition is left
			// unchanged.
			vm.setPowerState(HypervUtils.resolvePowerState(hypervVm))
				.setUpdated(DatetimeUtils.getCurrentDatetime());
			gr.save(vm);
		}catch(Throwable t){
			throw new HypervDiscoveryServiceException(t);
		}
	}
}
