/*
 * Keeps vCloud items that must stay out of the planned removal: starting from a spared item it
 * climbs through every parent, taking each out of the per-type set it sits in and logging why. A
 * spared NIC also spares the vApp network it is connected to; nothing else is added or dropped.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.VappNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualNic;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.operation.AbstractFilterRemoveListOperation;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.util.logging.Options;

import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Spares from removal the vCloud items that must stay, together with every parent of theirs that
 * was planned for removal.
 */
@Component("VcloudFilterRemoveListOperation")
public class FilterRemoveListOperation extends AbstractFilterRemoveListOperation {

    @Override
    protected void removeAdditionalItems(Map<HasTypeId, Set<Long>> plannedForRemoval) {
        // the spared items and their parents cover everything
    }

    /**
     * Takes the item with the vid, and each of its parents, out of the planned set of its type.
     * The network of a spared NIC is spared too.
     */
    @Override
    protected void removeFromList(String vid, Map<HasTypeId, Set<Long>> plannedForRemoval, String reason) {
        String currentVid = vid;
        while (currentVid != null) {
            // The type is read from the vid itself, before the item is loaded.
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(currentVid);
            Set<Long> candidates = plannedForRemoval.get(typeInfo.getType());
            // No set for this type means nothing of it was planned, and the climb ends here even
            // if ancestors of other types were planned.
            if (candidates == null) {
                break;
            }
            Identifiable item = (Identifiable) InventoryUtils.get(gr, currentVid);
            if (!(item instanceof Hierarchical)) {
                break;
            }
            // Set.remove is true only when the id was planned, so an item already spared is not
            // logged twice, yet the climb still goes on to its parents.
            if (candidates.remove(item.getId())) {
                // The first key names the item asked for, the other its ancestors.
                alerter.l7info(Options.prefixedBy(item), currentVid.equals(vid)
                        ? "vcloud.services.discovery.ict.sparing1" : "vcloud.services.discovery.ict.sparing4", reason);
                if (item instanceof VirtualNic) {
                    spareParentNetwork((VirtualNic) item, plannedForRemoval);
                }
            }
            Hierarchical parent = ((Hierarchical) item).getParent();
            // A parent that is null or not Identifiable ends the loop; for a NIC the next vid is
            // that of its VM.
            currentVid = parent instanceof Identifiable ? InventoryTypeService.toVid((Identifiable) parent) : null;
        }
    }

    private void spareParentNetwork(VirtualNic nic, Map<HasTypeId, Set<Long>> plannedForRemoval) {
        VappNetwork network = nic.getNetwork();
        Set<Long> networks = plannedForRemoval.get(VcloudConstants.TYPE.VCLOUD_VAPP_NETWORK);
        // The network is taken out only if it was planned, and its own parents are not climbed.
        if (network != null && networks != null && networks.remove(network.getId())) {
            alerter.l7info(Options.prefixedBy(network), "vcloud.services.discovery.ict.sparing3", nic.getName());
        }
    }
}
