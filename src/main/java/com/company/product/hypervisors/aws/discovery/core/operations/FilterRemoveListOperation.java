/*
 * Adapts the shared removal filter to AWS so that S3 buckets used by backup repositories, and
 * their regions, are taken out of the removal plan. The plan maps each inventory type to the ids
 * planned for removal. removeAdditionalItems finds every Amazon S3 repository and calls
 * removeFromList for its current and desired bucket, and for each bucket's region, each time with
 * a localized reason. removeFromList resolves a vid to its type and stored item, drops the item's
 * id from that type's set, logs the sparing, and continues with the parent until a step finds
 * nothing to drop.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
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

@Component("AwsFilterRemoveListOperation")
public class FilterRemoveListOperation extends AbstractFilterRemoveListOperation {

    /**
     * For every Amazon S3 backup repository, its current bucket and desired bucket are taken
     * off the removal plan, together with their regions and further ancestors.
     */
    @Override
    protected void removeAdditionalItems(final Map<HasTypeId, Set<Long>> plannedForRemoval) {
        // buckets used by Amazon S3 backup repositories, and their regions, are spared from removal
        List<BackupRepository> backupRepositories = gr.getMultipleByAttribute(BackupRepository.class,
                null, "type", BackupRepository.TYPE.AMAZON_S3);

        // Every repository of this type counts, whatever its state; one with neither bucket
        // contributes nothing.
        for (BackupRepository backupRepository : backupRepositories) {
            Bucket bucket = backupRepository.getBucket();
            Bucket bucketDesired = backupRepository.getBucketDesired();

            if (bucket != null) {
                String bucketVid = InventoryTypeService.toVid(bucket);
                String reason = Lang.get("services.discovery.ict.reason5", backupRepository.getName());
                this.removeFromList(bucketVid, plannedForRemoval, reason);

                // The region is asked for on its own as well, so it is spared even when the bucket
                // was not planned and the climb stopped before reaching it. If the bucket's climb
                // already took the region off the plan, this call finds its id gone and logs
                // nothing.
                String regionVid = InventoryTypeService.toVid(bucket.getRegion());
                reason = Lang.get("services.discovery.ict.reason7", backupRepository.getName(),
                        bucket.getRegion().getUuid(), bucket.getName());
                this.removeFromList(regionVid, plannedForRemoval, reason);
            }

            // The desired bucket is handled separately only when it differs by id from the current
            // one, which avoids sparing and logging the same bucket twice.
            if (bucketDesired != null && (bucket == null || !bucket.getId().equals(bucketDesired.getId()))) {
                String bucketDesiredVid = InventoryTypeService.toVid(bucketDesired);
                String reason = Lang.get("services.discovery.ict.reason5", backupRepository.getName());
                this.removeFromList(bucketDesiredVid, plannedForRemoval, reason);

                // Same region handling as for the current bucket, but logged with the
                // desired-bucket reason.
                String regionVid = InventoryTypeService.toVid(bucketDesired.getRegion());
                reason = Lang.get("services.discovery.ict.reason8", backupRepository.getName(),
                        bucketDesired.getRegion().getUuid(), bucketDesired.getName());
                this.removeFromList(regionVid, plannedForRemoval, reason);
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
            // Takes and removes the head, so the loop ends once a pass queues no parent.
            currentVid = vidList.get(0);
            vidList.remove(0);

            // A null entry queues nothing, so the loop ends after this pass.
            if (currentVid != null) {
                TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(currentVid);
                // A null or empty set means nothing of this type is planned for removal, so the
                // climb ends here.
                Set<Long> candidates = plannedForRemoval.get(typeInfo.getType());

                // The sets are changed in place, so later calls and the caller see the reduced
                // plan.
                if (candidates != null && !candidates.isEmpty()) {
                    // The item is loaded from the store only once its type has candidates.
                    Identifiable item = (Identifiable) InventoryUtils.get(gr, currentVid);

                    // Items that are not Hierarchical are never spared, even when planned.
                    if (item instanceof Hierarchical && candidates.remove(item.getId())) {
                        // sparing1 is logged for the item asked for, sparing4 for ancestors
                        // reached by climbing.
                        alerter.l7info(Options.prefixedBy(item), currentVid.equals(vid) ?
                                        "aws.services.discovery.ict.sparing1" : "aws.services.discovery.ict.sparing4",
                                reason);
                        // Only a successful removal queues the parent. For example, if the bucket
                        // id is removed but its region id was already removed by an earlier call,
                        // the region's pass logs nothing and the climb stops there.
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
