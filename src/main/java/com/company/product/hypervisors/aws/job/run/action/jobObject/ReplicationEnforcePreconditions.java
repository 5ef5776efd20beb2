/*
 * Adds the AWS rule for deciding whether a replication job-object's target location unit has
 * changed. The rest of precondition enforcement is inherited from
 * AbstractEnforcePreconditionsForReplicationJob.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForReplicationJob;
import com.company.product.utils.ObjectUtils;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link AbstractEnforcePreconditionsForReplicationJob} for AWS replication job-objects.
 */
@Component(ReplicationEnforcePreconditions.BEAN_NAME)
@Scope("prototype")
public class ReplicationEnforcePreconditions extends AbstractEnforcePreconditionsForReplicationJob {

    /**
     * Bean name of this class.
     */
    public static final String BEAN_NAME = "AwsReplicationEnforcePreconditionsAfterLock";

    /**
     * Reports a change only when the source object has edit changes and its target Lu vid differs
     * from the current one. The two vids must also resolve to different inventory objects.
     */
    @Override
    protected boolean isTargetLuDifferent(SourceObject sourceObject) {
        if (sourceObject.hasEditChanges()) {

            // First check if target changed at all.
            if (ObjectUtils.safeEquals(sourceObject.getTargetLuVid(), sourceObject.getTargetLuCurrentVid())) {
                // Identical vids on both sides mean the target was not edited.
                return false;
            }

            // Both Lu objects are resolved so that object identity, not only the vid string,
            // decides the result. Two differing vids that resolve to the same object give false.
            Hierarchical targetLu = InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
            Hierarchical targetCurrentLu = InventoryUtils.getExisting(gr, sourceObject.getTargetLuCurrentVid());

            // Check if the lu was recreated (has different ID).
            return !InventoryUtils.isSame((Identifiable) targetLu, (Identifiable) targetCurrentLu);
        }
        // Without edit changes, the vids are never compared.
        return false;
    }

    /**
     * The finish step is INIT for every job type.
     */
    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.INIT;
    }

}
