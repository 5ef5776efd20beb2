/*
 * Finds the Hyper-V VM that a savepoint came from by matching the savepoint's hardware UUID
 * against VM BIOS UUIDs. When several VMs share that UUID, it narrows them by a case-insensitive
 * match on the savepoint name. The result, which may be null, is logged through the FLR alerter
 * and returned. Any failure becomes an ItemRecoveryServiceException.
 */
package com.company.product.hypervisors.hyperv.flr;

import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.integration.HypervisorRecoveryIntegration;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class HypervRecoveryIntegration implements HypervisorRecoveryIntegration {

	@Autowired
	private VirtualMachineService virtualMachineService;

	@Autowired
	@Qualifier("AlerterFlr")
	private Alerter alerter;

	@Override
	public VirtualMachine detectSourceVm(Savepoint savepoint) throws ItemRecoveryServiceException {
		try {

			com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine vm = null;

			String uuid = savepoint.getHwUuid();
			// Without a hardware UUID no lookup is made, and the method logs and returns null.
			if (uuid != null) {
				List<com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine> vmList = 
						virtualMachineService.getByBiosUuid(uuid);
				// There are three cases: several matches go through name filtering, exactly one is
				// taken as is, and none leaves vm null. For example, three VMs with the same UUID,
				// two of them carrying the savepoint's name, produce a duplicates alert and a null
				// result.
				if (vmList.size() > 1) {
					String vmNameFromSp = savepoint.getName();
					// With no savepoint name, several UUID matches yield null and no duplicates
					// alert.
					if (vmNameFromSp != null) {
						vmList = vmList.stream()
							.filter(candidate -> vmNameFromSp.equalsIgnoreCase(candidate.getName()))
							.collect(Collectors.toList());
						if (vmList.size() == 1) {
							vm = vmList.get(0);
						} else if (vmList.size() > 1) {
							alerter.l7info("services.rts.detect.vm.duplicates",
								savepoint.getId(), vmList.size()); 
						}
					}
				} else if (vmList.size() == 1) {
					vm = vmList.get(0);
				}
			}

			// This is logged on every path that completes without an exception, with null VM
			// fields when nothing was matched.
			alerter.l7info("services.rts.detect.vm",
				savepoint.getId(),
				uuid,
				vm == null ? null : InventoryTypeService.toVid(vm), 
				vm == null ? null : vm.getName(),
				vm == null ? null : vm.getPowerState(), 
				vm == null ? null : vm.getCondition()); 

			return vm;
		} catch (Throwable t) {
			throw new ItemRecoveryServiceException(t);
		}
	}
}
