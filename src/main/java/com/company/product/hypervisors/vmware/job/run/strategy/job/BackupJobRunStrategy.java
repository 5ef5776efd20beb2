/*
 * Registers itself at startup as the runner for VMware BACKUP jobs and builds ordered main-run and
 * post-run action lists from named actions. Shared actions such as lockJob appear in both lists,
 * and the post run walks the storage snapshot actions in reverse of their main-run order.
 * ApplyJobEditChanges runs only in the post run and is limited to the change types passed to
 * configure.
 */
package com.company.product.hypervisors.vmware.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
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
 * Job-level strategy for VMware BACKUP jobs; the objects run through VmwareBackupJobObjectRunStrategy.
 * A backup from a storage snapshot snapshots the VMs, takes the storage snapshot and attaches it as
 * a datastore before the objects run, and takes them down again in the post run; the three actions
 * skip when the job does not back up from a storage snapshot.
 */
@Component("VmwareBackupJobRunStrategy")
public class BackupJobRunStrategy extends AbstractJobRunStrategy {

    /**
     * Runs once after injection and registers the Spring bean of this class for BACKUP jobs on
     * VMware, so the job runner can find it by that pair.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.VMWARE, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * The context is not read; every VMware backup gets the same two lists.
     */
    @Override
    public GetJobActionsResponse getJobActions(final JobRunContext context) {
        // Every action below is created with this one activity type.
        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;
        // Actions used in both phases are created once, so both lists share the same instances.
        final JobAction lockJob = create(type, "LockJob");
        // Transporter load is managed early in the main run and again in the post run, right after
        // the job edit changes are applied.
        final JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        // Storage info is refreshed before the snapshots in the main run and again late in the
        // post run, after the snapshot actions have run.
        final JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        // declareJobState runs before the local executable in the main run and after the storage
        // refresh in the post run.
        final JobAction declareJobState = create(type, "DeclareJobState");
        final JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        // The VM snapshot, storage snapshot and datastore actions are each one instance run twice:
        // forward in the main run, then in reverse in the post run.
        final JobAction createVmSnapshot = create(type, "VmwareStorageSnapshotCreateVmSnapshot");
        final JobAction createStorageSnapshot = create(type, "StorageSnapshotCreateStorageSnapshot");
        final JobAction attachDatastore = create(type, "VmwareStorageSnapshotAttachDatastore");
        final JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");
        // Two change types are passed here; the tape recovery strategy passes SAVEPOINT_RETENTION
        // alone.
        applyJobEditChanges.configure(CollectionUtils.arl(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING,
                JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));

        // The VM snapshots come before the storage snapshot, so it holds a consistent copy of each
        // VM; the snapshot datastore is removed before the storage snapshot is destroyed.
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) manageJobTransporterLoad,
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) create(type, "RefreshJobVirtualInfrastructure"),
                        (SupportsMainRun) create(type, "RefreshInaccessibleTransporter"),
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) createVmSnapshot,
                        (SupportsMainRun) createStorageSnapshot,
                        (SupportsMainRun) attachDatastore,
                        (SupportsMainRun) create(type, "RunExecutionSteps")
                ),
                CollectionUtils.arl(
                        (SupportsPostRun) attachDatastore,
                        (SupportsPostRun) createStorageSnapshot,
                        (SupportsPostRun) createVmSnapshot,
                        (SupportsPostRun) applyJobEditChanges,
                        (SupportsPostRun) manageJobTransporterLoad,
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) refreshStorageInfo,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(type, "SendJobReport"),
                        (SupportsPostRun) create(type, "RunIctAfterJobRun"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(type, "ApplySaveSlot"),
                        (SupportsPostRun) create(type, "ApplyMergeJobSlot")
                )
        );
    }
}
