/*
 * Refreshes the state of a list of VMware virtual machines, working one datacenter at a time.
 * createVmRefreshInfo groups the VMs by datacenter id and builds host info and a merge context
 * once per group. run then takes the lock on each group's host, calls doRefresh and releases the
 * lock. doRefresh opens one ServiceInstance per group, resolves each VM's condition, rediscovers
 * NORMAL VMs and marks the others. A stop request or a failed lock wait ends the refresh early.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.dto.ImmutableTriplet;
import com.company.product.dto.Triplet;
import com.company.product.hypervisors.vmware.discovery.core.call.DiscoveryRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshVirtualMachinesRequest;
import com.company.product.hypervisors.vmware.discovery.core.context.MergeVmDiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.StopListener;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component("VmwareRefreshVirtualMachinesOperation")
public class RefreshVirtualMachinesOperation extends AbstractRefreshVirtualMachineOperation {

	public void run(RefreshVirtualMachinesRequest request) throws VmwareDiscoveryServiceException {
		try {
			// Keyed by datacenter id in a HashMap, so the order in which datacenters are processed
			// is not defined.
			Map<Long, Triplet<VmwareHostInfo, MergeVmDiscoveryContext, List<VirtualMachine>>> hostToVmList = createVmRefreshInfo(
					request.getVirtualMachines());

			for (Long datacenterId : hostToVmList.keySet()) {
				// Records whether the lock was actually taken, so the finally block releases only
				// a lock this iteration holds.
				boolean locked = false;
				Triplet<VmwareHostInfo, MergeVmDiscoveryContext, List<VirtualMachine>> info = hostToVmList
						.get(datacenterId);
				VmwareHostInfo hostInfo = info.getOne();

				try {
					// When waitForLock returns false, the whole run ends at once; the remaining
					// datacenters are skipped and their VMs are left unmarked.
					if (!(locked = waitForLock(hostInfo.getHost(), request.getStopListener()))) {
						return;
					}

					doRefresh(hostInfo, info.getTwo(), info.getThree(), request.getStopListener());
				} finally {
					if (locked) {
						releaseLock(hostInfo.getHost());
					}
				}
			}
		} catch (VmwareDiscoveryServiceException t) {
			// Rethrown unchanged to avoid wrapping the exception twice; any other Throwable is
			// wrapped below.
			throw t;
		} catch (Throwable t) {
			throw new VmwareDiscoveryServiceException(t);
		}
	}

	private void doRefresh(VmwareHostInfo hostInfo, MergeVmDiscoveryContext context, List<VirtualMachine> vmList,
			StopListener stopListener) throws Exception {
		ServiceInstance si = null;

		try {
			Hierarchical.CONDITION condition = null;

			try {
				alerter.l7info("vmware.refresh.virtual.machine.operation.proxy.transporter.info",
						new Object[] { hostInfo.getProxyHostInfo() });
				// If connecting fails, every VM in the group is marked INACCESSIBLE and none is
				// discovered.
				si = VmwareUtils.createServiceInstance(hostInfo);
			} catch (Throwable t) {
				alerter.error(t);
				condition = Hierarchical.CONDITION.INACCESSIBLE;
				markAs(vmList, condition);
				return;
			}

			for (VirtualMachine vm : vmList) {
				// The stop flag is checked before each VM; VMs after the stop point keep their
				// previous condition, and the finally block still logs out.
				if ((stopListener != null) && stopListener.isStopped()) {
					return;
				}

				VirtualMachine virtualMachine = gr.reattach(vm);
				com.vmware.vim25.mo.VirtualMachine vmwareVm = null;

				try {
					// If the VM cannot be looked up or its condition resolved, only this VM is
					// marked INACCESSIBLE and the loop moves on.
					vmwareVm = VmwareUtils.createVm(virtualMachine.getMorId(), si);
					condition = VmwareUtils.resolveCondition(vmwareVm);
				} catch (Throwable t) {
					alerter.error(t);
					condition = Hierarchical.CONDITION.INACCESSIBLE;
					markAs(virtualMachine, condition);
					continue;
				}

				// Only NORMAL VMs are rediscovered; a discovery failure marks the VM INACCESSIBLE
				// without an alert, and any other condition is stored as resolved.
				if (condition == Hierarchical.CONDITION.NORMAL) {
					try {
						DiscoveryRequest discoveryRequest = new DiscoveryRequest(vmwareVm, context);
						virtualMachineService.discover(discoveryRequest);
					} catch (Throwable t) {
						markAs(virtualMachine, Hierarchical.CONDITION.INACCESSIBLE);
					}
				} else {
					markAs(virtualMachine, condition);
				}
			}
		} finally {
			// si is null only when connecting failed; that path has already marked the VMs and
			// returned.
			if (si != null) {
				si.getServerConnection().logout();
			}
		}
	}

	// Groups the virtual machines by datacenter id, with host info and discovery context per datacenter.
	private Map<Long, Triplet<VmwareHostInfo, MergeVmDiscoveryContext, List<VirtualMachine>>> createVmRefreshInfo(
			final List<VirtualMachine> virtualMachines) throws Exception {
		// The cast recovers the map type from the closure's generic result.
		return (Map<Long, Triplet<VmwareHostInfo, MergeVmDiscoveryContext, List<VirtualMachine>>>) gr
				.readAndReturn(new ExecuteAndReturnClosure() {
					@Override
					public <T> T execute() throws Exception {
						Map<Long, Triplet<VmwareHostInfo, MergeVmDiscoveryContext, List<VirtualMachine>>> datacenterToVmList = new HashMap<Long, Triplet<VmwareHostInfo, MergeVmDiscoveryContext, List<VirtualMachine>>>();

						for (VirtualMachine vm : virtualMachines) {
							// The reattached instance replaces the loop variable, and that
							// instance is what gets added to the group's list.
							vm = gr.reattach(vm);

							Datacenter datacenter = vm.getDatacenter();

							Triplet<VmwareHostInfo, MergeVmDiscoveryContext, List<VirtualMachine>> info = datacenterToVmList
									.get(datacenter.getId());

							// The first VM seen for a datacenter creates its entry, and later VMs
							// of that datacenter share it. Example: two VMs in datacenter 5 and
							// one in datacenter 7 give two entries, with lists of sizes 2 and 1.
							if (info == null) {
								VmwareDiscoveryItem discoveryItem = datacenter.getDiscoveryItem();
								// This host info is what doRefresh later uses to open the
								// connection for the whole group.
								VmwareHostInfo hostInfo = VmwareUtils.toHostInfo(gr, discoveryItem);
								info = new ImmutableTriplet<VmwareHostInfo, MergeVmDiscoveryContext, List<VirtualMachine>>(
										hostInfo, new MergeVmDiscoveryContext(discoveryItem, datacenter,
												isSkipTagDiscovery(discoveryItem)),
										new ArrayList<VirtualMachine>());
								datacenterToVmList.put(datacenter.getId(), info);
							}

							info.getThree().add(vm);
						}

						return (T) datacenterToVmList;
					}
				});
	}
}
