/*
 * Supplies the Nutanix-specific details that a shared job-object action for removing temporary
 * snapshots from source VMs needs. The base class asks it for the snapshot object type, the source
 * item's identifier and the logical step to report. Only the identifier depends on the item passed
 * in.
 */
package com.company.product.hypervisors.nutanix.job.run.action.jobObject;

import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractRemoveSourceVmTemporarySnapshots;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance each time the bean is requested by this name.
 */
@Component(RemoveSourceVmTemporarySnapshots.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class RemoveSourceVmTemporarySnapshots extends AbstractRemoveSourceVmTemporarySnapshots{

    public static final String BEAN_NAME = "NutanixRemoveSourceVmTemporarySnapshots";

    @Override
    protected HasTypeId getSnapshotVolatileObjectType(Identifiable sourceItem) {
        // The type is fixed and does not depend on the source item.
        return NutanixConstants.TYPE.NUTANIX_SNAPSHOT;
    }

    @Override
    public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
        // Start and finish both report the same step, so the whole action shows up as one step;
        // the run counter and job type are ignored.
        return LogicalStep.STEP.REMOVING_OLD_SNAPSHOTS;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep( Job.TYPE jobType) {
        return LogicalStep.STEP.REMOVING_OLD_SNAPSHOTS;
    }

    @Override
    protected String getSourceVolatileObjectIdentifier(Identifiable sourceItem) {
        // The cast requires each source item to be a VirtualMachine; any other Identifiable throws
        // ClassCastException here.
        VirtualMachine vm = (VirtualMachine) sourceItem;
        return vm.getPluginIdentifier();
    }
}
