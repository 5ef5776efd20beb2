/*
 * Overrides only the target location test of AbstractEnforcePreconditionsForReplicationJob; every
 * other after-lock check comes from the base class as is. The test reads the two target LU vids of
 * the source object, looks their items up through InventoryUtils, and saves nothing.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForReplicationJob;
import com.company.product.utils.ObjectUtils;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The preconditions of a VMware replication job object (and of a real-time replication), checked
 * after its resources are locked.
 */
@Component(ReplicationEnforcePreconditions.BEAN_NAME)
@Scope("prototype")
public class ReplicationEnforcePreconditions extends AbstractEnforcePreconditionsForReplicationJob {

    public static final String BEAN_NAME = "VmwareReplicationEnforcePreconditionsAfterLock";

    /**
     * The target location (host, cluster or resource pool) counts as changed only when the source
     * object has pending edits whose target resolves to another inventory item than the current
     * one.
     */
    @Override
    protected boolean isTargetLuDifferent(SourceObject sourceObject) {
        if (sourceObject.hasEditChanges()) {
            // Equal vids answer false at once, with no inventory lookup.
            if (ObjectUtils.safeEquals(sourceObject.getTargetLuVid(), sourceObject.getTargetLuCurrentVid())) {
                return false;
            }
            // different vids may still resolve to the same item, so the items are compared
            Hierarchical targetLu = InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
            Hierarchical targetCurrentLu = InventoryUtils.getExisting(gr, sourceObject.getTargetLuCurrentVid());
            // Both results are cast to Identifiable, so an item that is Hierarchical but not
            // Identifiable throws ClassCastException. For example, an old vid and a new vid naming
            // the same cluster make isSame true, and the method returns false.
            return !InventoryUtils.isSame((Identifiable) targetLu, (Identifiable) targetCurrentLu);
        }
        // Without pending edits the target counts as unchanged, even when the two vids differ.
        return false;
    }
}
