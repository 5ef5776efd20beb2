/*
 * Takes the default target network of a recovery from the job object's component mappings: the
 * first mapping whose source is a virtual NIC and whose target vid is valid gives the network vid,
 * which is then loaded as a VMware Network. When no mapping qualifies, the default stays null, as
 * in the shared rules.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.mapping;

import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.ValidationUtils;

import org.springframework.stereotype.Component;

/**
 * Mapping for recoveries: the default target network is the target of the first NIC mapping
 * that names one.
 */
@Component("VmwareRecoveryMappingResolver")
public class RecoveryMappingResolver extends AbstractMappingResolver {

    @Override
    public Net resolveDefaultTargetNetwork(SourceObject sourceObject) {
        String defaultTargetNetwork = null;
        // Mappings are scanned in list order and the first qualifying one wins, so later NIC
        // mappings never change the default.
        for (ComponentMapping cm : sourceObject.getComponentMappings()) {
            // Both checks are needed: a disk mapping also has a target vid, but it names a
            // storage, which must not become the network.
            if (InventoryTypeService.isVirtualNic(cm.getSourceVid()) && ValidationUtils.isValidVid(cm.getTargetVid())) {
                defaultTargetNetwork = cm.getTargetVid();
                break;
            }
        }
        Network network = null;
        if (ValidationUtils.isValidVid(defaultTargetNetwork)) {
            // Only a vid taken from a qualifying mapping is loaded; the result is used as the
            // VMware Network model.
            network = InventoryUtils.getExisting(gr, defaultTargetNetwork);
        }
        return network;
    }
}
