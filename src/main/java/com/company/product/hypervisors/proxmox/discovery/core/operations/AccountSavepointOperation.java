/*
 * Records savepoints of a Proxmox VM in the inventory. run unpacks the request's Proxmox service,
 * VM, savepoint UUIDs and add date, then hands them to the snapshot service's discover call. Any
 * failure is wrapped in ProxmoxDiscoveryServiceException.
 */
package com.company.product.hypervisors.proxmox.discovery.core.operations;

import com.company.product.hypervisors.proxmox.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.snapshot.SnapshotService;
import com.company.product.hypervisors.proxmox.discovery.core.services.snapshot.SnapshotServiceException;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("ProxmoxAccountSavepointOperation")
public class AccountSavepointOperation extends AbstractDiscoveryOperation {

	/**
	 * This class extends the generic AbstractDiscoveryOperation rather than the Proxmox base, so
	 * it declares the one service it needs itself.
	 */
	@Autowired
	private SnapshotService snapshotService;
	
	public void run(AccountSavepointsRequest req) throws ProxmoxDiscoveryServiceException {
		try{
			doAccount(req.getProxmoxService(), req.getVm(), req.getSavepointUuids(), req.getSavepointAddDate());
		}catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}
	
	private void doAccount(ProxmoxService proxmoxService, VirtualMachine vm, String[] savepointUuids, DateTime savepointAddDate) throws SnapshotServiceException {
		// A checked SnapshotServiceException thrown here goes up to run, which wraps it.
		snapshotService.discover(proxmoxService, vm, savepointUuids, savepointAddDate);
	}
}
