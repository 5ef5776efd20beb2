/*
 * Finds the physical machine a savepoint was taken from, for item-level recovery. The savepoint's
 * hardware UUID is matched against machine BIOS UUIDs through PhysicalMachineService, and the
 * savepoint name breaks ties. The outcome is logged through the FLR alerter before it is returned.
 */
package com.company.product.hypervisors.physical.flr;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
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
public class PhysicalRecoveryIntegration implements HypervisorRecoveryIntegration {

    @Autowired
    private PhysicalMachineService physicalMachineService;

    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;

    /**
     * Returns a machine only when the match is unambiguous, and null otherwise: when there is no
     * UUID, no BIOS match, or several matches the name cannot narrow to one. For example, two
     * machines named web01 and WEB02 that share the UUID, with a savepoint named Web01, leave only
     * web01, which is returned.
     */
    @Override
    public VirtualMachine detectSourceVm(Savepoint savepoint) throws ItemRecoveryServiceException {
        try {
            VirtualMachine vm = null;
            String uuid = savepoint.getHwUuid();
            if(uuid!=null){
                List<PhysicalMachine> pmList = physicalMachineService.getByBiosUuid(uuid);
                if (pmList.size() > 1) {
                    String vmNameFromSp = savepoint.getName();
                    if(vmNameFromSp!=null){
                        // The comparison ignores case; if zero or several candidates remain, vm
                        // stays null.
                        pmList = pmList.stream().filter(candidate -> vmNameFromSp.equalsIgnoreCase(candidate.getName())).collect(Collectors.toList());
                        if (pmList.size() == 1) {
                            vm = pmList.get(0);
                        }
                    }
                } else if (pmList.size() == 1) {
                    vm = pmList.get(0);
                }
            }
            // The result is logged even when nothing is found, with a null vid and name.
            alerter.l7info("services.rts.detect.vm",
                    new Object[] {savepoint.getId(),uuid,
                            (vm==null?null:InventoryTypeService.toVid(vm)), (vm==null?null:vm.getName())});
            return vm;
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }

}
