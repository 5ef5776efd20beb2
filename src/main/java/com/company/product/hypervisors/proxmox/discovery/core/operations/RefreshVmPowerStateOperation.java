/*
 * Updates a stored Proxmox VM's power state from the status the Proxmox API reports for its VM ID
 * on its host's API node, then stamps the update time and saves the VM through gr. The
 * ProxmoxService is closed afterwards, and any failure is wrapped in
 * ProxmoxDiscoveryServiceException; a failed lookup throws before anything is set or saved.
 */
package com.company.product.hypervisors.proxmox.discovery.core.operations;

import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Component;

@Component("ProxmoxRefreshVmPowerStateOperation")
public class RefreshVmPowerStateOperation extends AbstractProxmoxDiscoveryOperation {
	
	public void run(VirtualMachine vm) throws ProxmoxDiscoveryServiceException {
		try{
			vm = gr.reattach(vm);
			try (ProxmoxService proxmoxService = ProxmoxUtils.createProxmoxService(gr, vm)){
				VirtualMachineConfig proxmoxVm = ProxmoxUtils.createVm(vm.getHost().getApiHostId(), vm.getVmId(), proxmoxService);
				
				vm.setPowerState(ProxmoxUtils.resolvePowerState(proxmoxVm.getStatus()))
					.setUpdated(DatetimeUtils.getCurrentDatetime());
				gr.save(vm);
			}
		}catch(Throwable t){
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}
}
