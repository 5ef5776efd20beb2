/*
 * Provides the Hyper-V answers that the shared source-VM temporary-snapshot cleanup asks for.
 * These are the snapshot object type, the identifier taken from the VM, and the logical step
 * reported for this work.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractRemoveSourceVmTemporarySnapshots;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RemoveSourceVmTemporarySnapshots.BEAN_NAME)
@Scope("prototype")
public class RemoveSourceVmTemporarySnapshots extends AbstractRemoveSourceVmTemporarySnapshots {

    public static final String BEAN_NAME = "HypervRemoveSourceVmTemporarySnapshots";

    @Override
    protected HasTypeId getSnapshotVolatileObjectType(Identifiable sourceItem) {
        return HypervConstants.TYPE.HYPERV_SNAPSHOT;
    }

    @Override
    protected String getSourceVolatileObjectIdentifier(Identifiable sourceItem) {
        // The cast requires sourceItem to be a Hyper-V VirtualMachine. Any other Identifiable
        // fails with ClassCastException.
        return ((VirtualMachine) sourceItem).getPluginIdentifier();
    }

    /**
     * The same step is reported at start and at finish, whatever the run counter or job type.
     */
    @Override
    public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
        return LogicalStep.STEP.REMOVING_OLD_SNAPSHOTS;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.REMOVING_OLD_SNAPSHOTS;
    }

}
