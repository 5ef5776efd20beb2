package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.VmDiscoveryRequest;
import com.company.product.libs.nutanix.model.VirtualMachineConfig;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Component;

@Component("NutanixAccountVirtualMachineOperation")
public class AccountVirtualMachineOperation extends AbstractNutanixDiscoveryOperation {


	public AccountVirtualMachineResponse run(AccountVirtualMachineRequest req) throws NutanixDiscoveryServiceException {
		try{
			// The discovery item and host from the request are reattached through gr before use.
			// The raw VM config is passed on as is.
			VirtualMachine vm = doAccount(req.getVm(), (NutanixDiscoveryItem) gr.reattach(req.getDi()), (NutanixHost)gr.reattach(req.getHost()));
			return new AccountVirtualMachineResponse(vm);
		}catch (Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}
	}
	
	private VirtualMachine doAccount(VirtualMachineConfig nutanixVm, NutanixDiscoveryItem di, NutanixHost host) throws NutanixDiscoveryServiceException {
		try{
			// The discovery timestamp is taken now, not from the request.
			VmDiscoveryRequest req = new VmDiscoveryRequest(di, host, nutanixVm, DatetimeUtils.getCurrentDatetime());
			VirtualMachine vm =  virtualMachineService.discover(req);
			// The discovered VM is reattached before being returned in the response.
			return (VirtualMachine)gr.reattach(vm);
		}catch (Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}
	}
}
