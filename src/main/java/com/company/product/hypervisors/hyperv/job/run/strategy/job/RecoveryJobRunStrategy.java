/*
 * Builds the action lists for a Hyper-V VM recovery job: eleven main-run actions and eight
 * post-run actions returned together in a GetJobActionsResponse. init registers the container's
 * instance for RECOVERY_VMS on HYPERV, and the job runner then calls getJobActions. Six actions
 * are created once and kept in locals. The infrastructure refresh is one of them and is set to
 * skip the VM refresh before the lists are built, so the setting is already in place when the main
 * run reaches it.
 */
package com.company.product.hypervisors.hyperv.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.RefreshJobVirtualInfrastructure;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.CollectionUtils;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * Registered for RECOVERY_VMS jobs on HYPERV once the bean is initialised.
 */
@Component("HypervRecoveryJobRunStrategy")
public class RecoveryJobRunStrategy extends AbstractJobRunStrategy {

    /**
     * Runs once after injection, so jobRunnerService, beanFactory and beanName must be set by
     * then.
     */
    @PostConstruct
    private void init() {
        // Registers the instance the bean factory returns for beanName, not this.
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS, CommonConstants.HvType.HYPERV, (JobRunStrategy)beanFactory.getBean(beanName));
    }

    /**
     * Builds both lists in one call. The first list holds the SupportsMainRun steps and the second
     * holds the SupportsPostRun steps, and a named bean that lacks the interface fails its cast.
     */
    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {

        // Every action below, including the refresh that is cast later, is created under
        // RECOVER_BACKUP.
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP;

        // Actions that appear in both lists are created once, so both lists hold the same
        // instances.
        JobAction lockJob = create(type, "LockJob");
        // Transporter load is managed after the backup-data scan in the main run, and right after
        // ApplyJobEditChanges in the post run.
        JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        // Follows CreateExecutionSteps in the main run and follows the local executable in the
        // post run.
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        // declareJobState and runLocalExecutable are adjacent in both lists but swap order: the
        // state comes first in the main run and second in the post run.
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        // Kept as a JobAction so it can go straight into the main list. The same reference is cast
        // below to reach setSkipVmRefresh.
        JobAction refreshJobVirtualInfrastructure = create(type, "RefreshJobVirtualInfrastructure");
        // The bean named "RefreshJobVirtualInfrastructure" must be of this class, or the cast
        // throws ClassCastException.
        RefreshJobVirtualInfrastructure refreshJoVirtualInfrastructure = (RefreshJobVirtualInfrastructure)refreshJobVirtualInfrastructure;
        // The VM refresh is skipped only for this instance, which is used only in the first list.
        refreshJoVirtualInfrastructure.setSkipVmRefresh(true);
        
        // LockJob comes first in the first list and near the end of the second, followed only by
        // ApplySaveSlot.
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) create(type, "ScanBackupDataBeforeRecovery"),
                        (SupportsMainRun) manageJobTransporterLoad,
                        (SupportsMainRun) refreshJobVirtualInfrastructure,
                        (SupportsMainRun) create(type, "RefreshInaccessibleTransporter"),
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(type, "RunExecutionSteps")),
                CollectionUtils.arl(
                        (SupportsPostRun) create(type, "ApplyJobEditChanges"),
                        (SupportsPostRun) manageJobTransporterLoad,
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) refreshStorageInfo,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(type, "SendJobReport"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(type, "ApplySaveSlot")));
    }
}
