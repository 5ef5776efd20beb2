package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.libs.hyperv.model.VirtualMachineConfig;
import com.company.product.libs.hyperv.service.HypervService;
import com.company.product.utils.DatetimeUtils;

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
			vm = gr.reattach(vm);
			try (HypervService hypervService = HypervUtils.createHypervService(gr, vm)){
				VirtualMachineConfig hypervVm = HypervUtils.createVm(vm.getHost().getApiHostId(), vm.getVmId(), hypervService);
				
				vm.setPowerState(HypervUtils.resolvePowerState(hypervVm.getStatus()))
					.setUpdated(DatetimeUtils.getCurrentDatetime());
				gr.save(vm);
			}
		}catch(Throwable t){
			throw new HypervDiscoveryServiceException(t);
		}
	}
}
