/*
 * Finds the live virtual machine a savepoint was taken from, for item recovery. The savepoint's
 * hardware UUID is looked up through the VM service. A single match is taken directly, and several
 * matches are narrowed by case-insensitive equality with the savepoint name. The outcome,
 * including a null VM, is logged before it is returned.
 */
package com.company.product.hypervisors.nutanix.flr;

import com.company.product.hypervisors.nutanix.discovery.core.services.VirtualMachineService;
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
public class NutanixRecoveryIntegration implements HypervisorRecoveryIntegration {
    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;

    @Override
    public VirtualMachine detectSourceVm(Savepoint savepoint) throws ItemRecoveryServiceException {
        try {
            VirtualMachine vm = null;

            String uuid = savepoint.getHwUuid();
            if (uuid != null) {
                List<? extends VirtualMachine> vmList = virtualMachineService.getByUuid(uuid);
                // For example, if three VMs share the UUID and one has the savepoint's name (case
                // ignored), that one is returned. If two still match, only a duplicates message is
                // logged and the result stays null. A null savepoint name also leaves it null.
                if (vmList.size() > 1) {
                    String vmNameFromSp = savepoint.getName();
                    if (vmNameFromSp != null) {
                        vmList = vmList.stream().filter(candidate -> vmNameFromSp.equalsIgnoreCase(candidate.getName())).collect(Collectors.toList());

                        if (vmList.size() == 1) {
                            vm = vmList.get(0);
                        } else if (vmList.size() > 1) {
                            alerter.l7info("services.rts.detect.vm.duplicates", savepoint.getId(), vmList.size());
                        }
                    }

                } else if (vmList.size() == 1) {
                    vm = vmList.get(0);
                }
            }

            alerter.l7info("services.rts.detect.vm", savepoint.getId(), uuid, vm == null ? null : InventoryTypeService.toVid(vm),
                    vm == null ? null : vm.getName(), vm == null ? null : vm.getPowerState(), vm == null ? null : vm.getCondition());

            return vm;
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }
}
