/*
 * Finds the Proxmox virtual machine that a savepoint was taken from, for item recovery. It looks
 * up machines by the savepoint's hardware UUID. When several machines share that UUID, it narrows
 * them by a case-insensitive match on the savepoint name. It logs the outcome through the FLR
 * alerter and returns null when no single machine can be chosen.
 */
package com.company.product.hypervisors.proxmox.flr;

import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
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
public class ProxmoxRecoveryIntegration implements HypervisorRecoveryIntegration {
    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;

    @Override
    public VirtualMachine detectSourceVm(Savepoint savepoint) throws ItemRecoveryServiceException {
        try {
            com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine vm = null;
            String uuid = savepoint.getHwUuid();
            // A savepoint without a hardware UUID skips the lookup entirely, so null is logged and
            // returned.
            if (uuid != null) {
                List<com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine> vmList = virtualMachineService.getByUuid(uuid);
                if (vmList.size() > 1) {
                    //If we have more then one vm, try to find by name
                    String vmNameFromSp = savepoint.getName();
                    if (vmNameFromSp != null) {
                        //If vm has name, find uniq vm by this name
                        vmList = vmList.stream().filter(candidate -> vmNameFromSp.equalsIgnoreCase(candidate.getName()))
                                .collect(Collectors.toList());
                        // Example: three machines share the UUID and two of them carry the
                        // savepoint name, so nothing is selected and only the duplicate count of 2
                        // is reported. With zero name matches, null is returned without that
                        // report.
                        if (vmList.size() == 1) {
                            vm = vmList.get(0);
                        } else if (vmList.size() > 1) {
                            //More than one vm with the same name: only report it
                            alerter.l7info("services.rts.detect.vm.duplicates", savepoint.getId(), vmList.size());
                        }
                    }
                } else if (vmList.size() == 1) {
                    vm = vmList.get(0);
                }
            }

            // Logged on every path, including when no machine was found, with each machine field
            // sent as null in that case.
            alerter.l7info("services.rts.detect.vm", savepoint.getId(), uuid,
                    vm == null ? null : InventoryTypeService.toVid(vm),
                    vm == null ? null : vm.getName(),
                    vm == null ? null : vm.getPowerState(),
                    vm == null ? null : vm.getCondition()
            );
            return vm;
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }
}
