package com.company.product.hypervisors.nutanix.job.run.action.jobObject.mapping;

import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.ValidationUtils;

import org.springframework.stereotype.Component;

/**
 * Unlike the base class, this variant derives default targets from the source object's own
 * settings.
 */
@Component("NutanixRecoveryMappingResolver")
public class RecoveryMappingResolver extends AbstractMappingResolver {
    @Override
    public String resolveDefaultTargetStorage(SourceObject sourceObject) {
        return resolveTargetStorage(sourceObject.getTargetStorageVid());
    }

    /**
     * Takes the first NIC mapping, in mapping order, whose target vid is valid. Returns null when
     * there is none.
     */
    @Override
    public Net resolveDefaultTargetNetwork(SourceObject sourceObject) {
        String defaultTargetNetwork = null;
        //find first NIC mapping with a valid target
        for (ComponentMapping cm : sourceObject.getComponentMappings()) {
            if (InventoryTypeService.isVirtualNic(cm.getSourceVid()) && ValidationUtils.isValidVid(cm.getTargetVid())) {
                defaultTargetNetwork = cm.getTargetVid();
                break;
            }
        }
        Network network = null;
        // Also covers the case where the loop found nothing and the value is still null.
        if (ValidationUtils.isValidVid(defaultTargetNetwork)) {
            network = InventoryUtils.getExisting(gr, defaultTargetNetwork);
        }
        return network;
    }
}
