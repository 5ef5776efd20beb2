/*
 * Supplies the Hyper-V answer to one question asked by the shared after-lock replication
 * precondition checks: whether the source object's target LU differs from the LU currently in use.
 * It compares vids first and only reads the inventory when they differ. All other checks are
 * inherited.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForReplicationJob;
import com.company.product.utils.ObjectUtils;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype bean; everything except isTargetLuDifferent comes from
 * AbstractEnforcePreconditionsForReplicationJob.
 */
@Component(ReplicationEnforcePreconditions.BEAN_NAME)
@Scope("prototype")
public class ReplicationEnforcePreconditions extends AbstractEnforcePreconditionsForReplicationJob {

    /**
     * Name under which this after-lock variant is registered.
     */
    public static final String BEAN_NAME = "HypervReplicationEnforcePreconditionsAfterLock";

    /**
     * The target LU counts as changed only when the source object has pending edits. Without edits
     * this always answers false.
     */
    @Override
    protected boolean isTargetLuDifferent(SourceObject sourceObject) {
        // Example: with edits and equal vids the result is false. With edits and different vids,
        // the result is false when both resolve to the same item and true otherwise.
        if (sourceObject.hasEditChanges()) {
            // Equal vids return early, with no inventory lookup.
            if (ObjectUtils.safeEquals(sourceObject.getTargetLuVid(), sourceObject.getTargetLuCurrentVid())) {
                // Same LU
                return false;
            }
            // Get LUs
            Hierarchical targetLu = InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
            // Different vids may still resolve to the same inventory item, so the resolved objects
            // are compared, not the vids.
            Hierarchical targetCurrentLu = InventoryUtils.getExisting(gr, sourceObject.getTargetLuCurrentVid());
            // Compare as Identifiable
            return !InventoryUtils.isSame((Identifiable) targetLu, (Identifiable) targetCurrentLu);
        }
        // With no pending edits, the vids are never compared.
        return false;
    }

}
