/*
 * Proxmox variant of the transporter selection and locking action that supplies the accepted job
 * types, the Proxmox transporter selection service and a fixed run weight. The selection and
 * locking flow lives in the base class. Both its start and finish logical steps are the
 * wait-for-transporter step.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.job.run.action.transporter.ProxmoxTransporterSelectionService;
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

    public static final String BEAN_NAME = "ProxmoxSelectAndLockTransporters";

    /**
     * Returned by getService, so the base class selects transporters through this Proxmox-specific
     * service.
     */
    @Autowired
    protected ProxmoxTransporterSelectionService proxmoxTransporterSelectionService;

    /**
     * Covers backup, VM recovery, flash boot and replication jobs, and is returned to the base
     * class by getSupportedJobTypes.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE =
            CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.RECOVERY_VMS, Job.TYPE.FLASH_BOOT, Job.TYPE.REPLICATION);

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected AbstractTransporterSelectionService getService() {
        return proxmoxTransporterSelectionService;
    }

    /**
     * The weight is a constant and does not depend on the context passed in.
     */
    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.PROXMOX_SELECT_AND_LOCK_TRANSPORTERS_WEIGHT;
    }

    /**
     * Same step at start and finish, whatever the run counter or job type.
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
