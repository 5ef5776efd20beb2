/*
 * Supplies the VMware-specific pieces that the shared temporary-snapshot removal action needs. It
 * names the VMware snapshot object type and derives the source identifier from the VM's plugin
 * identifier. It reports the old-snapshot removal step both when the action starts and when it
 * finishes, whatever the run counter or job type.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractRemoveSourceVmTemporarySnapshots;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RemoveSourceVmTemporarySnapshots.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class RemoveSourceVmTemporarySnapshots extends AbstractRemoveSourceVmTemporarySnapshots {

    public static final String BEAN_NAME = "VmwareRemoveSourceVmTemporarySnapshots";

    @Override
    protected HasTypeId getSnapshotVolatileObjectType(Identifiable sourceItem) {
        return VmwareConstants.TYPE.VMWARE_SNAPSHOT;
    }

    @Override
    protected String getSourceVolatileObjectIdentifier(Identifiable sourceItem) {
        // The cast means the source item must be the VMware VirtualMachine model. Any other
        // Identifiable causes a ClassCastException here.
        return ((VirtualMachine) sourceItem).getPluginIdentifier();
    }

    @Override
    public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
        // mainRunCounter and jobType are ignored, so every run starts and finishes in the same
        // logical step.
        return LogicalStep.STEP.REMOVING_OLD_SNAPSHOTS;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.REMOVING_OLD_SNAPSHOTS;
    }
}
