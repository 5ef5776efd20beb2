/*
 * Finds the vCloud VM a savepoint was taken from, for item recovery. It reads a VM uuid from the
 * savepoint's JSON metadata, looks up discovered VMs with that uuid and returns the single match,
 * or null otherwise. Errors that escape are rethrown as ItemRecoveryServiceException.
 */
package com.company.product.hypervisors.vcloud.flr;

import com.company.product.api.plugin.plugins.vcloud.job.backup.VmMetadata;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.integration.HypervisorRecoveryIntegration;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class VcloudRecoveryIntegration implements HypervisorRecoveryIntegration {

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;


    @Override
    public VirtualMachine detectSourceVm(Savepoint savepoint) throws ItemRecoveryServiceException {
        try {
            com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine vm = null;
            VmMetadata vmMetadata = null;
            // A metadata parse failure is only logged: vmMetadata stays null, so the method
            // returns null instead of throwing.
            try {
                vmMetadata = SerializationUtils.getSharedGsonInstance().fromJson(savepoint.getMetadata(), VmMetadata.class);
            } catch (Throwable t) {
                alerter.error(t);
            }
            // Kept outside the branch so the log line below can report the uuid, or null.
            String vmUuid = null;
            if ((vmMetadata != null) && (vmMetadata.getVmUuid() != null)) {
                vmUuid = vmMetadata.getVmUuid();
                List<com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine> vmList = virtualMachineService.getByInstanceUuid(vmMetadata.getVmUuid());
                // Example: three VMs share the uuid and one has the savepoint's name, ignoring
                // case, so it is chosen. If two match, duplicates are logged and vm stays null.
                if (vmList.size() > 1) {
                    // several VMs share the uuid: narrow them down by the savepoint name
                    String vmNameFromSp = savepoint.getName();
                    if (vmNameFromSp != null) {
                        vmList = vmList.stream().filter(p -> vmNameFromSp.equalsIgnoreCase(p.getName())).collect(Collectors.toList());

                        if (vmList.size() == 1) {
                            vm = vmList.get(0);
                        } else if (vmList.size() > 1) {
                            alerter.l7info("services.rts.detect.vm.duplicates", savepoint.getId(), vmList.size());
                        }
                    }
                } else if (vmList.size() == 1) {
                    // An empty list skips both branches and leaves vm null.
                    vm = vmList.get(0);
                }
            }

            // Each VM field is null-guarded, so a failed detection still logs the savepoint id and
            // the uuid.
            alerter.l7info("services.rts.detect.vm", savepoint.getId(), vmUuid, (vm == null) ? null : InventoryTypeService.toVid(vm), (vm == null) ? null : vm.getName(), (vm == null) ? null : vm.getPowerState(), (vm == null) ? null : vm.getCondition());
            return vm;
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }
}
