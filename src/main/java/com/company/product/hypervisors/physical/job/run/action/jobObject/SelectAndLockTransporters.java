/*
 * Configures the shared select-and-lock-transporters action for physical-host jobs. It accepts
 * backup, flash-boot and VM-recovery jobs and delegates selection to
 * PhysicalTransporterSelectionService. Both its start and its finish are placed at the
 * WAIT_FOR_TRANSPORTER logical step. As a prototype bean, each lookup by BEAN_NAME yields a new
 * instance.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.job.run.action.transporter.PhysicalTransporterSelectionService;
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

    public static final String BEAN_NAME = "PhysicalSelectAndLockTransporters";

    @Autowired
    protected PhysicalTransporterSelectionService physicalTransporterSelectionService;

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP,
            Job.TYPE.FLASH_BOOT,
            Job.TYPE.RECOVERY_VMS);

    @Override
    protected CommonConstants.HvType getHvType(Job job) {
        // FLASH_BOOT and RECOVERY_VMS jobs are treated as VMware
        if (Job.TYPE.BACKUP.equals(job.getType())) {
            // Only BACKUP keeps the job's own hypervisor type. Because equals is called on the
            // constant, a null job type and any type other than BACKUP fall through to VMWARE.
            return job.getHvType();
        }
        return CommonConstants.HvType.VMWARE;
    }

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected AbstractTransporterSelectionService getService() {
        return this.physicalTransporterSelectionService;
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.PHYSICAL_SELECT_AND_LOCK_TRANSPORTERS_WEIGHT;
    }

    @Override
    public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
        // The same step is returned whatever the run counter or job type, so start and finish
        // coincide.
        return LogicalStep.STEP.WAIT_FOR_TRANSPORTER;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.WAIT_FOR_TRANSPORTER;
    }
}
