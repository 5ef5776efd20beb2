/*
 * Adapts the shared transporter selection and locking to AWS. It limits the action to backup,
 * replication and the two VM recovery job types, supplies the AWS selection service, and decides
 * when the source transporter must also be locked. It also reports a fixed run weight and
 * WAIT_FOR_TRANSPORTER as both start and finish step.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.job.run.transporter.AwsTransporterSelectionService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.AbstractSelectAndLockTransporters;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link AbstractSelectAndLockTransporters} for AWS.
 */
@Component(SelectAndLockTransporters.BEAN_NAME)
@Scope("prototype")
public class SelectAndLockTransporters extends AbstractSelectAndLockTransporters {

    /**
     * Bean name of this class.
     */
    public static final String BEAN_NAME = "AwsSelectAndLockTransporters";

    /**
     * Returned by getService, so the inherited selection logic runs against the AWS service.
     */
    @Autowired
    protected AwsTransporterSelectionService awsTransporterSelectionService;

    //
    // Private constants.
    //

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP,
            Job.TYPE.REPLICATION,
            Job.TYPE.RECOVERY_VMS,
            Job.TYPE.RECOVERY_VMS_FROM_TAPE
    );

    /**
     * Returns the same static set of four job types on every call.
     */
    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected AbstractTransporterSelectionService getService() {
        return awsTransporterSelectionService;
    }

    /**
     * Only backup jobs can require locking the source transporter, and the answer depends on the
     * source instance.
     */
    @Override
    protected boolean isLockSourceTransporter(Job.TYPE jobType, SourceObject sourceObject) {

        if (Job.TYPE.BACKUP.equals(jobType)) {
            // For backup jobs: lock source transporter only if there is any marketplace id
            Ec2Instance sourceInstance = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            // True when the instance has a marketplace id. For example, a BACKUP of such an
            // instance locks the source transporter, while a REPLICATION never does.
            return sourceInstance.hasMarketplaceId();
        }

        // Replication and both recovery types never lock the source transporter.
        return false;
    }

    /**
     * A constant weight that does not depend on the run context.
     */
    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.AWS_SELECT_AND_LOCK_TRANSPORTERS_WEIGHT;
    }

    /**
     * Start and finish both report WAIT_FOR_TRANSPORTER, whatever the run counter or job type.
     */
    @Override
    public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
        return LogicalStep.STEP.WAIT_FOR_TRANSPORTER;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.WAIT_FOR_TRANSPORTER;
    }

}
