/*
 * Destroys a VM on its host, removes it from inventory, or both, depending on the request's
 * destroy type. run calls doDestroy and, on failure, may record the VM as a volatile object before
 * rethrowing. doDestroy turns every failure into a VmwareDiscoveryServiceException and run wraps
 * it once more, so the first error sits two causes deep.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.volatiles.VmwareVolatileObjectServiceIntegration;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;

import org.springframework.stereotype.Component;

@Component("VmwareDestroyVirtualMachineOperation")
public class DestroyVirtualMachineOperation extends AbstractVmwareDiscoveryOperation {

	public void run(DestroyVirtualMachineRequest request) throws VmwareDiscoveryServiceException {
		try {
			doDestroy(request.getVirtualMachine(), request.getDestroyType());
		} catch (Throwable t) {
			// On any failure, the VM can be reported as a volatile object that is obsolete
			// immediately. A failure to report is only logged, so the original error is still the
			// one thrown.
			if (request.isCreateVolatileObjectOnFailure()) {
				VirtualMachine vm = request.getVirtualMachine();
				try {
					// The record uses the VM's morId as identifier and its name as object name,
					// under the GENERIC integration type. Only VolatileObjectServiceException is
					// caught around this step.
					ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest().setHvType(CommonConstants.HvType.VMWARE)
							.setIntegrationObjectType(VmwareVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
							.setObjectType(VmwareConstants.TYPE.VM)
							.setObjectIdentifier(vm.getMorId()).setObjectName(vm.getName()).setObsoleteImmediately(true);
					volatileObjectService.create(createRequest);
				} catch (VolatileObjectServiceException e) {
					alerter.error(e);
				}
			}
			throw new VmwareDiscoveryServiceException(t);
		}
	}

	private void doDestroy(VirtualMachine vm, DestroyVirtualMachineRequest.DESTROY_TYPE destroyType) throws VmwareDiscoveryServiceException {
		try {
			// In INVENTORY_ONLY, removal errors are logged, not thrown. In PHYSICAL_ONLY and BOTH,
			// a destroyVm failure propagates and the follow-up step is skipped.
			switch (destroyType) {
				case INVENTORY_ONLY:
					try {
						// Only the inventory entry is removed; the VM on the host is left as it
						// is.
						virtualMachineService.remove(vm, false);
					} catch (Throwable t) {
						alerter.error(t);
					}
					break;
				case PHYSICAL_ONLY:
					virtualMachineService.destroyVm(vm);
					try {
						// The VM is gone on the host but stays in inventory, so it is marked
						// NOT_FOUND. A failure here is only logged.
						virtualMachineService.setVmCondition(vm, Hierarchical.CONDITION.NOT_FOUND, null);
					} catch (Throwable t) {
						alerter.error(t);
					}
					break;
				case BOTH:
					// Destroys on the host first, so if destroyVm fails the inventory entry stays
					// and still matches the host; the inventory removal runs only after a
					// successful destroy.
					virtualMachineService.destroyVm(vm);
					try {
						virtualMachineService.remove(vm, false);
					} catch (Throwable t) {
						alerter.error(t);
					}
					break;
				default:
					// A null destroy type instead throws NullPointerException at the switch; both
					// cases are wrapped below.
					throw new FeatureNotSupportedException("unsupported destroy type: " + destroyType);
			}
		} catch (Throwable t) {
			throw new VmwareDiscoveryServiceException(t);
		}
	}
}
