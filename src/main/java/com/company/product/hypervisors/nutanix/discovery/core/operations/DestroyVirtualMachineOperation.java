/*
 * Destroys a Nutanix VM on the host, removes it from inventory, or does both, according to the
 * request's destroy type. doDestroy selects and runs the steps. run wraps any failure in
 * NutanixDiscoveryServiceException. When the request asks for it, run first reports the VM to the
 * volatile-object service as an object that is obsolete immediately.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.volatiles.NutanixVolatileObjectServiceIntegration;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;

import org.springframework.stereotype.Component;

@Component("NutanixDestroyVirtualMachineOperation")
public class DestroyVirtualMachineOperation extends AbstractNutanixDiscoveryOperation {

	public void run(DestroyVirtualMachineRequest request) throws NutanixDiscoveryServiceException {
		try{
			doDestroy(request.getVirtualMachine(), request.getDestroyType());
		}catch(Throwable t){
			// On any failure, the VM can be reported as a volatile object that is obsolete
			// immediately. A failure to report is only logged, so the original error is still the
			// one thrown.
			if(request.isCreateVolatileObjectOnFailure() == true) {
				VirtualMachine vm = request.getVirtualMachine();
				try {
					// The object is identified by the VM id as a string plus the VM name, and
					// typed as a Nutanix VM with the generic serialized object type.
					ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest().setHvType(CommonConstants.HvType.NUTANIX)
						.setIntegrationObjectType(NutanixVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString()).setObjectType(NutanixConstants.TYPE.NUTANIX_VM)
						.setObjectIdentifier(vm.getId().toString()).setObjectName(vm.getName()).setObsoleteImmediately(true);
					volatileObjectService.create(createRequest);
				} catch (VolatileObjectServiceException e) {
					alerter.error(e);
				}	
			}
			// Thrown whether or not the volatile report succeeded, always with the destroy failure
			// as its cause.
			throw new NutanixDiscoveryServiceException(t);
		}
	}
	
	/**
	 * Throws only from destroyVm or for an unknown destroy type. Every other step catches and logs
	 * its own failure.
	 */
	private void doDestroy(com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine vm, DestroyVirtualMachineRequest.DESTROY_TYPE destroyType) throws NutanixDiscoveryServiceException {
		// In INVENTORY_ONLY, removal errors are logged, not thrown. In PHYSICAL_ONLY and BOTH, a
		// destroyVm failure propagates and the follow-up step is skipped.
		switch (destroyType) {
			case INVENTORY_ONLY:
				//Removal failures are only reported, not propagated
				try{
					virtualMachineService.remove(vm, false);
				}catch(Throwable t){
					alerter.error(t);
				}
				break;
			case PHYSICAL_ONLY:
				virtualMachineService.destroyVm(vm);
				
				//Set the state properly
				try{
					// The VM is gone on the host but stays in inventory, so it is marked
					// NOT_FOUND. A failure here is only logged.
					virtualMachineService.setVmCondition(vm, Hierarchical.CONDITION.NOT_FOUND, null);	
				}catch(Throwable t){
					alerter.error(t);
				}
				break;
			case BOTH:
				virtualMachineService.destroyVm(vm);
				
				try{
					// Runs only after destroyVm succeeded. A removal error is logged and does not
					// undo the destroy.
					virtualMachineService.remove(vm, false);	
				}catch(Throwable t){
					alerter.error(t);
				}
				break;
			default:
				// A null destroy type never reaches this line. It fails in the switch with a
				// NullPointerException, which run wraps.
				throw new FeatureNotSupportedException("unsupported destroy type: " + destroyType);
		}
	}
}
