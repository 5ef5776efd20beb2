/*
 * Holds the shared logic of the storage snapshot job actions around one
 * BackupFromStorageSnapshotInfo kept in the JobRunContext. The first call of
 * getBackupFromStorageSnapshotInfo asks the hypervisor's StorageSnapshotServiceIntegration whether
 * the job's storage supports snapshots and, if it does, collects the job's non-template source
 * VMs; later calls return the same instance. Integrations are looked up by the job's hypervisor
 * type or by the info's storage type. The cleanup methods destroy the storage snapshot and clear
 * the info's ids and VM map, and isSkipStorageSnapshotAction reads them to let later actions skip.
 */
package com.company.product.services.job.run.processing.action.job.storagesnapshot;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.events.EventError296;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.events.EventError297;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionRequest;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionResponse;
import com.company.product.services.storagesnapshot.call.GetSupportedStorageSnapshotResponse;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotDeviceServiceIntegration;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotServiceIntegration;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for the job actions of a backup from a storage snapshot. The run keeps one
 * BackupFromStorageSnapshotInfo: the storage the job's VMs reside on and the VMs that are backed
 * up from its snapshot. It is worked out by the first action that asks for it; a storage that
 * cannot be used fails the run when the job options say so, and otherwise the job backs up its VMs
 * the usual way. Once no VM is left to back up from the snapshot, the storage snapshot actions
 * skip.
 */
public abstract class AbstractStorageSnapshotAction extends AbstractJobAction implements SupportsMainRun {

    /**
     * The job types the storage snapshot actions apply to; the set holds only BACKUP.
     */
    protected static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    /**
     * True when the job does not back up from a storage snapshot, or no VM is left to back up from
     * it and no storage snapshot is left to clean up.
     */
    protected boolean isSkipStorageSnapshotAction(JobRunContext jobRunContext) throws Exception {
        // The mode is checked first, so a job without the feature never causes the info, or the
        // integration call it makes, to be created.
        JobOptions.BACKUP_FROM_STORAGE_SNAPSHOT_MODE mode = jobRunContext.getJob().getJobOptions().getBackupFromStorageSnapshotMode();
        if (mode == null || JobOptions.BACKUP_FROM_STORAGE_SNAPSHOT_MODE.NONE == mode) {
            return true;
        }
        BackupFromStorageSnapshotInfo storageSnapshotInfo = getBackupFromStorageSnapshotInfo(jobRunContext);
        // Skipping needs both an empty VM map and no storage snapshot id. If a fallback emptied
        // the map but the destroy failed, the id is still set, so this returns false and a later
        // cleanup can try again.
        return (storageSnapshotInfo.getVms() == null || storageSnapshotInfo.getVms().isEmpty())
                && storageSnapshotInfo.getStorageSnapshotId() == null;
    }

    protected boolean isAllSourceVmTemplate(JobRunContext jobRunContext) {
        return getStorageSnapshotServiceIntegration(jobRunContext.getJob()).isAllSourceVmTemplate(jobRunContext);
    }

    /**
     * Only FAIL_ON_ERRORS fails the action; NONE, a null mode and every other mode let the job go
     * on without the snapshot.
     */
    protected boolean isFailedActionWhenCanNotUseStorageSnapshot(JobOptions jobOptions) {
        return JobOptions.BACKUP_FROM_STORAGE_SNAPSHOT_MODE.FAIL_ON_ERRORS == jobOptions.getBackupFromStorageSnapshotMode();
    }

    /**
     * The run's storage snapshot info, worked out on the first call.
     */
    protected BackupFromStorageSnapshotInfo getBackupFromStorageSnapshotInfo(JobRunContext jobRunContext) throws Exception {
        // Locking on the context makes the check and the add one step, so actions running at once
        // create the info only once. If creation throws, nothing is stored and the next call tries
        // again.
        synchronized (jobRunContext) {
            BackupFromStorageSnapshotInfo storageSnapshotInfo = jobRunContext.getActionState(BackupFromStorageSnapshotInfo.class);
            if (storageSnapshotInfo == null) {
                storageSnapshotInfo = createBackupFromStorageSnapshotInfo(jobRunContext.getJob());
                jobRunContext.addActionState(storageSnapshotInfo);
            }
            return storageSnapshotInfo;
        }
    }

    /**
     * Destroys the storage snapshot of the info, if one was taken. A failure is only reported.
     */
    protected void cleanupStorageSnapshot(Job job, BackupFromStorageSnapshotInfo storageSnapshotInfo) {
        // Either no info exists or no snapshot id is set, so there is nothing to destroy.
        if (storageSnapshotInfo == null || storageSnapshotInfo.getStorageSnapshotId() == null) {
            return;
        }
        try {
            // The device integration is chosen by the storage type recorded when the info was
            // created.
            StorageSnapshotDeviceServiceIntegration integration = integrationLocatorService
                    .getIntegrations(StorageSnapshotDeviceServiceIntegration.class).get(storageSnapshotInfo.getStorageType());
            alerter.l7info(Options.prefixedBy(job), "storage.snapshot.services.jobrunner.job.action.snapshot.destroy",
                    storageSnapshotInfo.getStorageSnapshotId(), storageSnapshotInfo.getStorageType(), storageSnapshotInfo.getStorageName());
            DoStorageSnapshotActionResponse response = integration.doSnapshot(DoStorageSnapshotActionRequest.destroySnapshotRequest(
                    storageSnapshotInfo.getStorageVid(), storageSnapshotInfo.getStorageSnapshotId(), storageSnapshotInfo.getExportedVolumeId()));
            // A failed destroy only warns and keeps both ids, so a later call tries the same
            // snapshot again.
            if (response.isFailed()) {
                alerter.l7warn(Options.prefixedBy(job), "storage.snapshot.services.jobrunner.job.action.snapshot.destroy.failed",
                        storageSnapshotInfo.getStorageSnapshotId(), response.getReason());
            } else {
                // Clearing both ids makes a second call return at the first check.
                storageSnapshotInfo.setStorageSnapshotId(null);
                storageSnapshotInfo.setExportedVolumeId(null);
            }
        } catch (Throwable t) {
            // Any throwable is reported and swallowed, so this cleanup never throws to its caller.
            alerter.error(t);
        }
    }

    /**
     * Destroys the run's storage snapshot and lets the job go on without it: no VM is left to back
     * up from the snapshot.
     */
    protected void cleanupStorageSnapshot(Job job, JobRunContext jobRunContext) {
        BackupFromStorageSnapshotInfo storageSnapshotInfo = jobRunContext.getActionState(BackupFromStorageSnapshotInfo.class);
        if (storageSnapshotInfo == null) {
            return;
        }
        cleanupStorageSnapshot(job, storageSnapshotInfo);
        // An emptied VM map together with a cleared snapshot id makes isSkipStorageSnapshotAction
        // true for the rest of the run. A null map is left null.
        if (storageSnapshotInfo.getVms() != null) {
            storageSnapshotInfo.getVms().clear();
        }
    }

    protected StorageSnapshotServiceIntegration getStorageSnapshotServiceIntegration(Job job) {
        // Chosen by the job's hypervisor type. It serves the support check, the template check and
        // the reporting of removed VM snapshots.
        return integrationLocatorService.getIntegrations(StorageSnapshotServiceIntegration.class).get(job.getHvType());
    }

    private BackupFromStorageSnapshotInfo createBackupFromStorageSnapshotInfo(Job initialJob) throws Exception {
        // Runs in a gr read closure on the reattached job, so the source objects and inventory
        // items are read inside it.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                Job job = gr.reattach(initialJob);
                // Called with a null second argument. The response supplies the storage identity,
                // the supported flag and the reason.
                GetSupportedStorageSnapshotResponse supported = getStorageSnapshotServiceIntegration(job).getSupportedStorageSnapshot(job, null);
                // The VM map is a ConcurrentHashMap, so failedActionForSourceVm and
                // cleanupStorageSnapshot can change it while other threads use it.
                BackupFromStorageSnapshotInfo storageSnapshotInfo = new BackupFromStorageSnapshotInfo()
                        .setStorageType(supported.getDeviceType())
                        .setStorageVid(supported.getStorageVid())
                        .setStorageName(supported.getStorageName())
                        .setOriginalHypervisorStorageVid(supported.getHypervisorStorageVid())
                        .setHostMorId(supported.getHostMorId())
                        .setVms(new ConcurrentHashMap<>());
                // The hypervisor storage name is filled in only when its vid resolves to an
                // Identifiable; otherwise it stays unset.
                if (supported.getHypervisorStorageVid() != null) {
                    Object hypervisorStorage = InventoryUtils.get(gr, supported.getHypervisorStorageVid());
                    if (hypervisorStorage instanceof Identifiable) {
                        storageSnapshotInfo.setOriginalHypervisorStorageName(
                                ((Identifiable) hypervisorStorage).getName());
                    }
                }
                // For unsupported storage under FAIL_ON_ERRORS, event error296 is raised and a
                // JobRunnerException is thrown, so no info is stored. Otherwise event error297 is
                // raised and the info is returned with an empty VM map and no snapshot id, which
                // makes isSkipStorageSnapshotAction true.
                if (!supported.isSupported()) {
                    // A missing reason from the integration is replaced by the localized
                    // not-supported text.
                    String reason = supported.getReason() != null ? supported.getReason()
                            : Lang.get("storage.snapshot.services.jobrunner.job.action.snapshot.not.supported");
                    if (isFailedActionWhenCanNotUseStorageSnapshot(job.getJobOptions())) {
                        alerter.alarmError(EventConstants.SOURCE.JOB, new EventError296(job, supported.getStorageName(), reason));
                        throw new JobRunnerException(reason);
                    }
                    alerter.alarmError(EventConstants.SOURCE.JOB, new EventError297(job, supported.getStorageName(), reason));
                    return (T) storageSnapshotInfo;
                }
                for (SourceObject sourceObject : jobService.getSourceObjects(job)) {
                    Object source = InventoryUtils.get(gr, sourceObject.getSourceVid());
                    // Only non-template VMs enter the map, keyed by source vid; templates and
                    // sources that are not VMs are left out. For example, sources [vm1, template1,
                    // other1] give a map holding vm1 only.
                    if (source instanceof VirtualMachine && !((VirtualMachine) source).isVmTemplate()) {
                        storageSnapshotInfo.getVms().put(sourceObject.getSourceVid(), new StorageSnapshotVmInfo()
                                .setVid(sourceObject.getSourceVid())
                                .setVmName(((VirtualMachine) source).getName()));
                    }
                }
                return (T) storageSnapshotInfo;
            }
        });
    }
}
