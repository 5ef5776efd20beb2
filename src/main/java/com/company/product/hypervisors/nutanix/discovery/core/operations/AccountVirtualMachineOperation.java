/*
 * Builds a refresh context for the request's discovery item and asks the VM service to discover
 * that single VM in it. The resulting VM is returned reattached. Any failure, including in
 * reattaching the item or creating the API client, comes back wrapped in
 * NutanixDiscoveryServiceException.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverVmRequest;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Component;

/**
 * Records a VM Prism reported under its discovery item, as a discovery would.
 */
@Component("NutanixAccountVirtualMachineOperation")
public class AccountVirtualMachineOperation extends AbstractNutanixDiscoveryOperation {

	public AccountVirtualMachineResponse run(AccountVirtualMachineRequest req) throws NutanixDiscoveryServiceException {
		try {
			// The item is reattached before it is used to build the API client and the context.
			NutanixDiscoveryItem di = gr.reattach(req.getDi());
			// The context carries the item, a new API client and the current time, which serves as
			// the refresh timestamp.
			RefreshContext context = new RefreshContext(di, NutanixUtils.createApiClient(di), DatetimeUtils.getCurrentDatetime());
			VirtualMachine vm = virtualMachineService.discover(new DiscoverVmRequest(context, req.getVm(), false));
			// The discovered VM is reattached again before being placed in the response.
			return new AccountVirtualMachineResponse(gr.reattach(vm));
		} catch (Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}
	}
}
