/*
 * Takes connection details and the managed object id from toVmInfo, opens a service instance only
 * for the lookup, then updates the reattached VM in a separate write.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.shared.vmware.util.CloseableServiceInstance;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.VirtualMachineRuntimeInfo;

import org.springframework.stereotype.Component;

@Component("VmwareRefreshVmPowerStateOperation")
public class RefreshVmPowerStateOperation extends AbstractVmwareDiscoveryOperation {

	/**
	 * Reads the power state the vCenter or host reports for the VM and saves it with a fresh
	 * update time. Any failure is wrapped, and since the save comes last, nothing is saved.
	 */
	public void run(VirtualMachine vm) throws VmwareDiscoveryServiceException {
		try {
			// toVmInfo reads through gr before any connection is opened, so a failure there leaves
			// nothing changed.
			VmwareVmInfo vmInfo = VmwareUtils.toVmInfo(gr, vm);
			VirtualMachineRuntimeInfo runtime;
			// The connection is closed before the write starts, so it is not held during the
			// database update.
			try (CloseableServiceInstance si = VmwareUtils.createServiceInstance(vmInfo.getHostInfo())) {
				runtime = VmwareUtils.createVm(vmInfo.getMorId(), si).getRuntime();
			}
			gr.write(() -> {
				VirtualMachine localVm = gr.reattach(vm);
				// A missing runtime passes null to convertPowerState rather than failing here.
				localVm.setPowerState(VmwareUtils.convertPowerState(runtime == null ? null : runtime.getPowerState()))
						.setUpdated(DatetimeUtils.getCurrentDatetime());
				gr.save(localVm);
			});
		} catch (Throwable t) {
			throw new VmwareDiscoveryServiceException(t);
		}
	}
}
