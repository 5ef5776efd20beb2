/*
 * Registers the VMware recovery-to-VM strategy and returns fixed main-run and post-run lists of
 * named actions. Five actions are single instances used in both lists. The post run runs them
 * roughly in reverse of their main-run order, with lockJob near the end.
 */
package com.company.product.hypervisors.vmware.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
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
 * Job-level strategy for recovering VMware backups to VMs (RECOVERY_VMS); the objects run through
 * VmwareRecoveryJobObjectRunStrategy. A recovery to the original location first takes the original
 * location from the savepoint metadata, so the target folders and hosts refreshed after it are the
 * ones the VMs are made in.
 */
@Component("VmwareRecoveryJobRunStrategy")
public class RecoveryJobRunStrategy extends AbstractJobRunStrategy {

    /**
     * Runs once after injection and registers this bean for RECOVERY_VMS jobs on VMware.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS, CommonConstants.HvType.VMWARE, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * The context is not read; every VMware recovery job gets the same lists.
     */
    @Override
    public GetJobActionsResponse getJobActions(final JobRunContext context) {
        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP;
        // Actions used in both phases are created once, so both lists share the same instances.
        final JobAction lockJob = create(type, "LockJob");
        // ScanBackupDataBeforeRecovery runs before transporter load is managed, and both come
        // before the storage, folder and infrastructure refreshes.
        final JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        final JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        final JobAction declareJobState = create(type, "DeclareJobState");
        final JobAction runLocalExecutable = create(type, "RunLocalExecutable");

        // ApplyJobEditChanges is created here without configure, unlike in the backup and tape
        // recovery strategies, and runs first in the post run. Unlike backup, there is no
        // RunIctAfterJobRun step.
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) create(type, "UpdateOriginalMetadata"),
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) create(type, "ScanBackupDataBeforeRecovery"),
                        (SupportsMainRun) manageJobTransporterLoad,
                        (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) create(type, "RefreshVmFolderInfo"),
                        (SupportsMainRun) create(type, "RefreshJobVirtualInfrastructure"),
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
