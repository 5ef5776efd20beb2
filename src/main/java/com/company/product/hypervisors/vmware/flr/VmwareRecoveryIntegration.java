/*
 * Finds the VMware VM that a savepoint came from, for item recovery, by matching the savepoint's
 * hardware UUID against VM BIOS UUIDs and breaking ties by VM name. The outcome is always logged
 * through the FLR alerter. Null is returned when no single VM can be chosen, and any failure is
 * wrapped in ItemRecoveryServiceException.
 */
package com.company.product.hypervisors.vmware.flr;

import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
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
public class VmwareRecoveryIntegration implements HypervisorRecoveryIntegration {
    @Autowired
    private VirtualMachineService virtualMachineService;
    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;

    @Override
    public VirtualMachine detectSourceVm(Savepoint savepoint) throws ItemRecoveryServiceException {
        try {
            // Look up by BIOS UUID; if several VMs share it, narrow down by the savepoint's VM name
            com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine vm = null;
            // With a null UUID no lookup is made, and the method logs and returns null.
            String uuid = savepoint.getHwUuid();
            if (uuid != null) {
                List<com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine> vmList = virtualMachineService.getByBiosUuid(uuid);
                // Example: three VMs share the UUID and two carry the savepoint's name ignoring
                // case, so the duplicates alert reports 2 and null is returned. If none match the
                // name, or the savepoint has no name, null is returned without that alert.
                if (vmList.size() > 1) {
                    String vmNameFromSp = savepoint.getName();
                    if (vmNameFromSp != null) {
                        vmList = vmList.stream().filter(v -> vmNameFromSp.equalsIgnoreCase(v.getName())).collect(Collectors.toList());
                        if (vmList.size() == 1) {
                            vm = vmList.get(0);
                        } else if (vmList.size() > 1) {
                            alerter.l7info("services.rts.detect.vm.duplicates", savepoint.getId(), vmList.size());
                        }
                    }
                }  else if (vmList.size() == 1) {
                    vm = vmList.get(0);
                }
            }

            // The detection entry is written on every path that reaches here, with null VM fields
            // when nothing was chosen.
            alerter.l7info("services.rts.detect.vm", savepoint.getId(), uuid, vm == null ? null : InventoryTypeService.toVid(vm),
                    vm == null ? null : vm.getName(),
                    vm == null ? null : vm.getPowerState(), vm == null ? null : vm.getCondition());
            return vm;
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }
}
