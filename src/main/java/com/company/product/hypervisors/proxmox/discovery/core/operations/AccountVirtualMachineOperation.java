/*
 * Turns a Proxmox VM configuration into an inventory VirtualMachine. run passes the request's
 * discovery item and host through gr.reattach. doAccount builds a VmDiscoveryRequest with the
 * current datetime and lets the VM service discover the VM. The discovered VM goes through
 * gr.reattach again and is returned inside an AccountVirtualMachineResponse. Every failure
 * surfaces as ProxmoxDiscoveryServiceException.
 */
package com.company.product.hypervisors.proxmox.discovery.core.operations;

import com.company.product.hypervisors.proxmox.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.VmDiscoveryRequest;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Component;

@Component("ProxmoxAccountVirtualMachineOperation")
public class AccountVirtualMachineOperation extends AbstractProxmoxDiscoveryOperation {


	public AccountVirtualMachineResponse run(AccountVirtualMachineRequest req) throws ProxmoxDiscoveryServiceException {
		try{
			VirtualMachine vm = doAccount(req.getVm(), gr.reattach(req.getDi()), gr.reattach(req.getHost()));
			return new AccountVirtualMachineResponse(vm);
		}catch (Throwable t) {
			// Failures from doAccount arrive here already wrapped once, and they are wrapped
			// again.
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}
	
	private VirtualMachine doAccount(VirtualMachineConfig proxmoxVm, ProxmoxDiscoveryItem di, ProxmoxHost host) throws ProxmoxDiscoveryServiceException {
		try{
			// The current datetime is taken once per call and travels inside the request to the VM
			// service.
			VmDiscoveryRequest req = new VmDiscoveryRequest(di, host, proxmoxVm, DatetimeUtils.getCurrentDatetime());
			VirtualMachine vm =  virtualMachineService.discover(req);
			return gr.reattach(vm);
		}catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}
}
