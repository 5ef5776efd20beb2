/*
 * Adds a Backblaze rule to the platform's removal filter: buckets that Backblaze backup
 * repositories use, now or as their desired bucket, are taken out of the removal plan. The plan
 * maps each inventory type to the ids of its items due for removal. removeAdditionalItems finds
 * the repositories, and removeFromList climbs from each bucket through its parents, taking every
 * spared item out of the plan and logging why. The sets in the map are changed in place, so the
 * caller sees the reduced plan.
 */
package com.company.product.hypervisors.backblaze.discovery.core.operations;

import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.operation.AbstractFilterRemoveListOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Registered under an explicit bean name instead of the default one derived from the simple class
 * name.
 */
@Component("BackblazeFilterRemoveListOperation")
public class FilterRemoveListOperation extends AbstractFilterRemoveListOperation {

    /**
     * For every Backblaze backup repository, its current and desired buckets are taken
     * off the removal plan, together with their discovery item when it is planned too.
     */
    @Override
    protected void removeAdditionalItems(final Map<HasTypeId, Set<Long>> plannedForRemoval) {
        // buckets used by Backblaze backup repositories are spared from removal
        List<BackupRepository> backupRepositories = gr.getMultipleByAttribute(BackupRepository.class,
                null, "type", BackupRepository.TYPE.BACKBLAZE);

        for (BackupRepository backupRepository : backupRepositories) {
            BackblazeBucket bucket = backupRepository.getBackblazeBucket();
            BackblazeBucket bucketDesired = backupRepository.getBackblazeBucketDesired();
            // One reason, naming the repository, is logged for every item spared on that
            // repository's behalf.
            String reason = Lang.get("services.discovery.ict.reason5", backupRepository.getName());

            if (bucket != null) {
                // Example: if the current and desired buckets are both id 7, only this call runs;
                // if the desired bucket is id 9, the call below runs as well.
                this.removeFromList(InventoryTypeService.toVid(bucket), plannedForRemoval, reason);
            }
            // The desired bucket is spared separately only when it is another bucket.
            if (bucketDesired != null && (bucket == null || !bucket.getId().equals(bucketDesired.getId()))) {
                this.removeFromList(InventoryTypeService.toVid(bucketDesired), plannedForRemoval, reason);
            }
        }
    }

    /**
     * Climbs from the given item to its ancestors, removing each from its type's candidate set.
     * The climb stops at the first item that was not planned for removal, so that item's ancestors
     * stay planned. Null vid or map does nothing.
     */
    @Override
    protected void removeFromList(final String vid, final Map<HasTypeId, Set<Long>> plannedForRemoval, final String reason) {
        if (vid == null || plannedForRemoval == null) {
            return;
        }

        String currentVid = vid;
        List<String> vidList = new ArrayList<>(1); // in most cases we'll have only one, in the others we refresh it
        vidList.add(currentVid);

        // Each pass adds at most one parent, so the list never holds more than one pending vid.
        do {
            // Taking the head out before it is processed lets the loop end once no parent has been
            // queued.
            currentVid = vidList.get(0);
            vidList.remove(0);

            if (currentVid != null) {
                // The type is read from the vid alone, so the item is loaded only when that type
                // has planned ids.
                TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(currentVid);
                // A null or empty set means nothing of this type is planned for removal, so the
                // climb ends here.
                Set<Long> candidates = plannedForRemoval.get(typeInfo.getType());

                if (candidates != null && !candidates.isEmpty()) {
                    Identifiable item = (Identifiable) InventoryUtils.get(gr, currentVid);

                    // Items that are not Hierarchical are never spared, even when planned.
                    if (item instanceof Hierarchical && candidates.remove(item.getId())) {
                        // sparing1 is logged for the item asked for, sparing4 for ancestors
                        // reached by climbing.
                        alerter.l7info(Options.prefixedBy(item), currentVid.equals(vid) ?
                                        "backblaze.services.discovery.ict.sparing1" : "backblaze.services.discovery.ict.sparing4",
                                reason);
                        // Example: the plan holds bucket 5 and its parent 2. The first pass
                        // removes 5, logs sparing1 and queues 2's vid. The second pass removes 2
                        // and logs sparing4, and the climb ends when 2 has no parent or that
                        // parent is not planned.
                        Identifiable parent = (Identifiable) ((Hierarchical) item).getParent();
                        if (parent != null) {
                            vidList.add(InventoryTypeService.toVid(parent));
                        }
                    }
                }
            }
        } while (vidList.size() > 0);
    }

}
