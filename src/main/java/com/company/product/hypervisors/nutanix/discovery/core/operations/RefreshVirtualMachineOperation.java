/*
 * Refreshes one VM while holding a lock keyed by its cluster's uuid. A first read step reattaches
 * the VM and its discovery item and takes the cluster uuid. run then waits for the lock and
 * returns quietly if waitForLock gives up. With the lock held, it reads the VM with
 * NutanixUtils.getVm and passes the result to virtualMachineService.discover. A failed read sets
 * the VM's condition instead of throwing, and a lock once taken is always released in finally.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverVmRequest;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.StopListener;
import com.company.product.utils.DatetimeUtils;

import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import nutanix.v2.ApiClient2;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

/**
 * Refreshes one Nutanix VM from Prism, with its disks and NICs. At most a few VMs of a cluster are
 * refreshed at a time. A VM Prism no longer answers for gets the condition that failure means.
 */
@Component("NutanixRefreshVirtualMachineOperation")
public class RefreshVirtualMachineOperation extends AbstractRefreshVirtualMachineOperation {

	public void run(RefreshVirtualMachineRequest request) throws NutanixDiscoveryServiceException {
		// A missing StopListener becomes one that never asks to stop, so waitForLock always has a
		// listener to poll.
		StopListener stopListener = request.getStopListener() == null ? () -> false : request.getStopListener();
		String lockKey = null;
		boolean locked = false;
		try {
			// The reattach step returns its three results as one Object array, which the casts
			// below unpack in the same order.
			Object[] found = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				@SuppressWarnings("unchecked")
				public <T> T execute() throws Exception {
					VirtualMachine vm = gr.reattach(request.getVirtualMachine());
					NutanixDiscoveryItem di = gr.reattach(vm.getDiscoveryItem());
					return (T) new Object[] {vm, di, vm.getCluster().getUuid()};
				}
			});
			VirtualMachine vm = (VirtualMachine) found[0];
			NutanixDiscoveryItem di = (NutanixDiscoveryItem) found[1];
			// String.valueOf turns a null uuid into the text "null", so such VMs share one lock
			// key.
			lockKey = String.valueOf(found[2]);

			locked = waitForLock(lockKey, stopListener);
			// Without the lock, run ends with no error and no refresh. Since locked stays false,
			// finally releases nothing.
			if (!locked) {
				return;
			}

			// Taken only after the lock is held, so the time used for the condition and for
			// discovery leaves out the wait.
			DateTime timestamp = DatetimeUtils.getCurrentDatetime();
			ApiClient2 apiClient = NutanixUtils.createApiClient(di);
			GetDtoUhuraVmConfigDTO vmDto;
			try {
				vmDto = NutanixUtils.getVm(apiClient, vm.getUuid(), true, true);
			} catch (Throwable t) {
				alerter.error(t);
				Hierarchical.CONDITION condition = NutanixUtils.resolveVmCondition(t);
				virtualMachineService.setVmCondition(vm, condition, timestamp);
				return;
			}
			virtualMachineService.discover(new DiscoverVmRequest(new RefreshContext(di, apiClient, timestamp), vmDto, false));
		} catch (NutanixDiscoveryServiceException e) {
			// Already the right type, so it is rethrown as is rather than wrapped a second time.
			throw e;
		} catch (Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		} finally {
			if (locked) {
				releaseLock(lockKey);
			}
		}
	}
}
