/*
 * Supplies the job-level action lists for AWS recovery to EC2 instances and registers itself with
 * the job runner under RECOVERY_VMS and AWS after bean construction. getJobActions creates every
 * action for the RECOVER_BACKUP activity. LockJob, ManageJobTransporterLoad, RefreshStorageInfo,
 * DeclareJobState and RunLocalExecutable are shared objects in both lists. The
 * RefreshJobVirtualInfrastructure action is cast to its concrete class so the skip flag can be
 * set, so create must return that class for this name, or the call ends with ClassCastException.
 */
package com.company.product.hypervisors.aws.job.run.strategy.job;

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
 * Job-level strategy for recovering AWS backups to EC2 instances (RECOVERY_VMS); the objects run
 * through AwsRecoveryJobObjectRunStrategy.
 */
@Component("AwsRecoveryJobRunStrategy")
public class RecoveryJobRunStrategy extends AbstractJobRunStrategy {

    @PostConstruct
    private void init() {
        // Registers the container's instance for this bean name rather than this.
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS, CommonConstants.HvType.AWS, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {
        // All recovery actions use RECOVER_BACKUP, whereas the tape strategy uses
        // RECOVER_BACKUP_FROM_TAPE_TO_VM.
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP;
        // Actions used in both phases are created once, so both lists share the same instances.
        JobAction lockJob = create(type, "LockJob");
        // These five are cast to SupportsMainRun in one list and SupportsPostRun in the other, so
        // their classes must implement both.
        JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        // The sources are backups, so only the hosts are refreshed.
        JobAction refreshJobVirtualInfrastructure = create(type, "RefreshJobVirtualInfrastructure");
        ((RefreshJobVirtualInfrastructure) refreshJobVirtualInfrastructure).setSkipVmRefresh(true);

        // Unlike the backup strategy, the main run scans the backup data after RunLocalExecutable
        // and only then manages transporter load and refreshes the infrastructure. The skip flag
        // set above stays in effect because the list holds that same object. The post run ends
        // with SendJobReport, LockJob and ApplySaveSlot and has no merge slot step.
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
                        (SupportsMainRun) create(type, "RunExecutionSteps")
                ),
                CollectionUtils.arl(
                        (SupportsPostRun) create(type, "ApplyJobEditChanges"),
                        (SupportsPostRun) manageJobTransporterLoad,
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) refreshStorageInfo,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(type, "SendJobReport"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(type, "ApplySaveSlot")
                )
        );
    }
}
