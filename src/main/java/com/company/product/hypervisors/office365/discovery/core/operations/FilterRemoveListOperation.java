/*
 * Narrows a refresh's removal plan, which maps each item type to the ids planned for deletion, by
 * taking out a still-referenced item and every ancestor of it that is also planned. removeFromList
 * reads each item through the inherited resolver gr and logs through the inherited alerter. It
 * removes ids from the caller's sets in place, so whatever consumes the plan afterwards sees the
 * reduced sets.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.operation.AbstractFilterRemoveListOperation;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.util.logging.Options;

import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Spares from the removal plan of a Microsoft 365 refresh every item still referenced (by jobs,
 * tenants and so on), together with its planned ancestors: a spared folder keeps its mailbox, a
 * spared channel its team, a spared sub-site its parent site.
 */
@Component("Office365FilterRemoveListOperation")
public class FilterRemoveListOperation extends AbstractFilterRemoveListOperation {

    @Override
    protected void removeAdditionalItems(Map<HasTypeId, Set<Long>> plannedForRemoval) {
        // Jobs and tenants are the only references to Microsoft 365 items.
    }

    /**
     * Climbs from the item to its ancestors, taking each planned one out of its type's set. The
     * climb ends at an item that cannot be read or has no parent.
     */
    @Override
    protected void removeFromList(String vid, Map<HasTypeId, Set<Long>> plannedForRemoval, String reason) {
        // With no item or no plan there is nothing to spare, and the caller's map is left as it
        // is.
        if (vid == null || plannedForRemoval == null) {
            return;
        }
        String currentVid = vid;
        while (currentVid != null) {
            // The type set is looked up before the item is read, so a type with nothing planned
            // gives null candidates and the climb still goes on to the parents.
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(currentVid);
            Set<Long> candidates = plannedForRemoval.get(typeInfo.getType());
            Identifiable item = (Identifiable) InventoryUtils.get(gr, currentVid);
            // A null from InventoryUtils.get fails instanceof as well, so an unreadable item ends
            // the climb without any error.
            if (!(item instanceof Hierarchical)) {
                break;
            }
            // remove returns false for an id that was not planned, so only items actually spared
            // are logged; an ancestor that is not planned is still passed through on the way up.
            if (candidates != null && candidates.remove(item.getId())) {
                // The starting item and its spared ancestors get different messages. For example,
                // a planned folder with a planned mailbox above it logs sparing1 for the folder
                // and then sparing4 for the mailbox.
                alerter.l7info(Options.prefixedBy(item), currentVid.equals(vid)
                        ? "office365.services.discovery.ict.sparing1" : "office365.services.discovery.ict.sparing4", reason);
            }
            Identifiable parent = (Identifiable) ((Hierarchical) item).getParent();
            // A null parent ends the loop; otherwise the climb continues from the parent's vid.
            currentVid = parent != null ? InventoryTypeService.toVid(parent) : null;
        }
    }
}
