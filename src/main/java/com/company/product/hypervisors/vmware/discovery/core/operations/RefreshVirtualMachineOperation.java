/*
 * Refreshes one VM. A read collects the host info of its datacenter's discovery item, a merge
 * context and the VM's managed object id. A per-host lock is then awaited, a service instance
 * opened and the VM looked up. A NORMAL VM is rediscovered through virtualMachineService, and any
 * other takes its resolved condition. A failure in connecting, lookup or discovery marks the VM
 * INACCESSIBLE and is logged instead of thrown.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.shared.vmware.util.CloseableServiceInstance;
import com.company.product.hypervisors.vmware.discovery.core.call.DiscoveryRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.context.MergeVmDiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical;

import org.springframework.stereotype.Component;

/**
 * Refreshes one VM from its vCenter or ESXi host: its condition, and when it is reachable, all
 * it is discovered with.
 */
@Component("VmwareRefreshVirtualMachineOperation")
public class RefreshVirtualMachineOperation extends AbstractRefreshVirtualMachineOperation {

	public void run(RefreshVirtualMachineRequest request) throws VmwareDiscoveryServiceException {
		// locked records whether waitForLock succeeded, so the finally block releases only a lock
		// that was taken.
		boolean locked = false;
		String targetHost = null;
		try {
			final VirtualMachine virtualMachine = request.getVirtualMachine();
			// The read returns three values in one Object array: host info, merge context and
			// managed object id, in that order, matching the casts below.
			final Object[] info = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					VirtualMachine localVm = gr.reattach(virtualMachine);
					Datacenter datacenter = localVm.getDatacenter();
					VmwareDiscoveryItem di = datacenter.getDiscoveryItem();
					return (T) new Object[] { VmwareUtils.toHostInfo(gr, di),
							new MergeVmDiscoveryContext(di, datacenter, isSkipTagDiscovery(di)), localVm.getMorId() };
				}
			});
			VmwareHostInfo hostInfo = (VmwareHostInfo) info[0];
			MergeVmDiscoveryContext context = (MergeVmDiscoveryContext) info[1];
			String morId = (String) info[2];

			targetHost = hostInfo.getHost();
			// When no lock is obtained the method returns without touching the VM; locked is
			// false, so nothing is released.
			if (!(locked = waitForLock(targetHost, request.getStopListener()))) {
				return;
			}

			CloseableServiceInstance si;
			try {
				alerter.l7info("vmware.refresh.virtual.machine.operation.proxy.transporter.info", hostInfo.getProxyHostInfo());
				si = VmwareUtils.createServiceInstance(hostInfo);
			} catch (Throwable t) {
				alerter.error(t);
				markAs(virtualMachine, Hierarchical.CONDITION.INACCESSIBLE);
				// Returning here still runs the outer finally block, which releases the host lock.
				return;
			}

			try {
				com.vmware.vim25.mo.VirtualMachine vmwareVm;
				Hierarchical.CONDITION condition;
				try {
					vmwareVm = VmwareUtils.createVm(morId, si);
					condition = VmwareUtils.resolveCondition(vmwareVm);
				} catch (Throwable t) {
					alerter.error(t);
					markAs(virtualMachine, Hierarchical.CONDITION.INACCESSIBLE);
					return;
				}

				// Only a VM in NORMAL condition is rediscovered; any other VM just takes the
				// resolved condition.
				if (condition == Hierarchical.CONDITION.NORMAL) {
					try {
						virtualMachineService.discover(new DiscoveryRequest(vmwareVm, context));
					} catch (Throwable t) {
						alerter.error(t);
						// A discovery failure is logged and marks the VM instead of propagating,
						// so the method still ends normally.
						markAs(virtualMachine, Hierarchical.CONDITION.INACCESSIBLE);
					}
				} else {
					markAs(virtualMachine, condition);
				}
			} finally {
				// The service instance is closed on every path after it was opened, including the
				// early return above.
				si.close();
			}
		} catch (Throwable t) {
			throw new VmwareDiscoveryServiceException(t);
		} finally {
			if (locked) {
				releaseLock(targetHost);
			}
		}
	}
}
