/*
 * Plugs VMware transporter selection into the shared action that selects and locks transporters
 * for a job object. The base class receives the supported job types and the VMware selection
 * service through the overridden getters. The action reports a fixed run weight and the
 * wait-for-transporter step at both start and finish. Prototype scope gives each lookup of the
 * bean a new instance, so no state is shared between runs through this class.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.job.run.action.transporter.VmwareTransporterSelectionService;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.AbstractSelectAndLockTransporters;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(SelectAndLockTransporters.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class SelectAndLockTransporters extends AbstractSelectAndLockTransporters {

    public static final String BEAN_NAME = "VmwareSelectAndLockTransporters";

    @Autowired
    protected VmwareTransporterSelectionService vmwareTransporterSelectionService;

    /**
     * Five job types are listed, including failback but not failover, and the base class gets them
     * through getSupportedJobTypes.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP,
            Job.TYPE.REPLICATION,
            Job.TYPE.RECOVERY_VMS,
            Job.TYPE.FLASH_BOOT,
            Job.TYPE.REPLICA_FAILBACK);


    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected AbstractTransporterSelectionService getService() {
        return vmwareTransporterSelectionService;
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // The weight is a shared constant and does not depend on the context passed in.
        return CommonConstants.VMWARE_SELECT_AND_LOCK_TRANSPORTERS_WEIGHT;
    }

    @Override
    public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
        // The run counter and job type are ignored, so start and finish both report
        // WAIT_FOR_TRANSPORTER.
        return LogicalStep.STEP.WAIT_FOR_TRANSPORTER;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.WAIT_FOR_TRANSPORTER;
    }
}
