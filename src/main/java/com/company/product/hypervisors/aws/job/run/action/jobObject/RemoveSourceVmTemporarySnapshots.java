/*
 * Supplies the AWS details for the shared removal of leftover temporary snapshots on a source VM:
 * the snapshot object type and the EC2 instance's plugin identifier. It also sets the logical step
 * this action reports.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject;

import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractRemoveSourceVmTemporarySnapshots;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link AbstractRemoveSourceVmTemporarySnapshots} for AWS.
 */
@Component(RemoveSourceVmTemporarySnapshots.BEAN_NAME)
@Scope("prototype")
public class RemoveSourceVmTemporarySnapshots extends AbstractRemoveSourceVmTemporarySnapshots {

    /**
     * Bean name of this class.
     */
    public static final String BEAN_NAME = "AwsRemoveSourceVmTemporarySnapshots";

    /**
     * Returns the EC2 instance snapshot type regardless of the item passed in.
     */
    @Override
    protected HasTypeId getSnapshotVolatileObjectType(Identifiable sourceItem) {
        return AwsConstants.TYPE.AWS_EC2INSTANCE_SNAPSHOT;
    }

    /**
     * Expects every source item to be an Ec2Instance; any other Identifiable makes the cast throw
     * ClassCastException.
     */
    @Override
    protected String getSourceVolatileObjectIdentifier(Identifiable sourceItem) {
        return ((Ec2Instance) sourceItem).getPluginIdentifier();
    }

    /**
     * Start and finish both report REMOVING_OLD_SNAPSHOTS, so this action begins and ends in the
     * same step whatever the run counter or job type.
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
