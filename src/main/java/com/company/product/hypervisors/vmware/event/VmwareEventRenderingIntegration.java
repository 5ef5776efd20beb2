/*
 * Supplies the message keys for VMware job events. It looks up the event's source object to choose
 * between VM and VM template wording, then passes fixed keys for the related disks, snapshots,
 * datastores and hosts to the inherited describe.
 */
package com.company.product.hypervisors.vmware.event;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.AbstractEventRenderingIntegration;
import com.company.product.services.inventory.core.InventoryUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Picks the wording of VMware job events: a VM or a VM template, with its virtual disks,
 * snapshots, datastores and ESX hosts.
 */
@Service
public class VmwareEventRenderingIntegration extends AbstractEventRenderingIntegration {

    @Autowired
    protected GenericResolver gr;

    @Override
    public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String sourceVid) {
        Object object = InventoryUtils.get(gr, sourceVid);
        // Anything that is not a VirtualMachine, including a null lookup result, falls back to the
        // plain VM wording.
        boolean isVmTemplate = object instanceof VirtualMachine && ((VirtualMachine) object).isVmTemplate();
        String keySourceObject = isVmTemplate ? "common.vm_template" : "common.vm";

        // The same source-object key fills both of the first two key slots of the inherited
        // describe.
        return describe(activity, "vmware", keySourceObject, keySourceObject, "common.virtual_disk",
                "common.snapshot", "common.datastore", "common.host");
    }
}
