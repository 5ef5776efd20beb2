/*
 * Nutanix variant of a shared job-object action that selects and locks transporters for a job
 * object. It plugs three things into the base class: the job types it accepts, the Nutanix
 * transporter selection service that does the choosing, and a fixed run weight. It also reports a
 * single logical step for both the start and the finish. The base class calls these hooks, so the
 * injected service must be present before getService is used.
 */
package com.company.product.hypervisors.nutanix.job.run.action.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.job.run.action.transporter.NutanixTransporterSelectionService;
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

/**
 * Each request for this bean name gets a fresh prototype instance, but the static job-type set is
 * shared by all of them.
 */
@Component(SelectAndLockTransporters.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class SelectAndLockTransporters extends AbstractSelectAndLockTransporters{

    public static final String BEAN_NAME = "NutanixSelectAndLockTransporters";

    /**
     * Spring fills this field after construction; getService returns it, so it is null until
     * injection completes.
     */
    @Autowired
    private NutanixTransporterSelectionService nutanixTransporterSelectionService;

    /**
     * Only backup, replication and VM recovery jobs are listed; other job types are not reported
     * as supported.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP,
            Job.TYPE.REPLICATION,
            Job.TYPE.RECOVERY_VMS
    );

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected AbstractTransporterSelectionService getService() {
        return nutanixTransporterSelectionService;
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // The weight is a fixed constant and does not depend on the run context passed in.
        return CommonConstants.NUTANIX_SELECT_AND_LOCK_TRANSPORTERS_WEIGHT;
    }

    @Override
    public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
        // Start and finish both use WAIT_FOR_TRANSPORTER, so the time spent selecting and locking
        // is reported as waiting for a transporter.
        return LogicalStep.STEP.WAIT_FOR_TRANSPORTER;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.WAIT_FOR_TRANSPORTER;
    }

}
