/*
 * Binds the shared select-and-lock-transporters action to Hyper-V. It supplies the accepted job
 * types, the Hyper-V transporter selection service, a fixed run weight, and WAIT_FOR_TRANSPORTER
 * as both the start and finish logical step.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.job.run.action.transporter.HypervTransporterSelectionService;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.AbstractSelectAndLockTransporters;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(SelectAndLockTransporters.BEAN_NAME)
@Scope("prototype")
public class SelectAndLockTransporters extends AbstractSelectAndLockTransporters {

    public static final String BEAN_NAME = "HypervSelectAndLockTransporters";

    @Autowired
    protected HypervTransporterSelectionService hypervTransporterSelectionService;

    /**
     * The set is returned by getSupportedJobTypes. Failover is not in it, although failback is.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP,
            Job.TYPE.REPLICATION,
            Job.TYPE.RECOVERY_VMS,
            Job.TYPE.FLASH_BOOT,
            Job.TYPE.REPLICA_FAILBACK
    );

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected AbstractTransporterSelectionService getService() {
        return hypervTransporterSelectionService;
    }

    /**
     * The weight is a fixed constant and does not depend on the run context passed in.
     */
    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.HYPERV_SELECT_AND_LOCK_TRANSPORTERS_WEIGHT;
    }

    /**
     * Start and finish report the same step, so this action shows as one waiting-for-transporter
     * phase.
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
