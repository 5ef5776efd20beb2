/*
 * Gives physical discovery operations injected access to the discovery item and physical machine
 * services. It also supplies one shared step, which copies an item's name onto its machine and
 * saves the machine through the inherited gr.
 */
package com.company.product.hypervisors.physical.discovery.core.operations;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for physical discovery operations. Subclasses reach the discovery item and machine services
 * through these injected protected fields.
 */
public abstract class AbstractPhysicalDiscoveryOperation extends AbstractDiscoveryOperation {

    @Autowired
    protected PhysicalDiscoveryItemService physicalDiscoveryItemService;

    @Autowired
    protected PhysicalMachineService physicalMachineService;

    /**
     * The machine of an item carries the item's name; an item without a machine is left alone.
     */
    protected void updatePhysicalMachineName(PhysicalDiscoveryItem di) {
        // When getByDi finds no machine for the item, nothing is changed or saved.
        PhysicalMachine pm = physicalMachineService.getByDi(di);
        if (pm != null) {
            pm.setName(di.getName());
            // Saves through gr, which comes from the inherited base operation.
            gr.save(pm);
        }
    }
}
