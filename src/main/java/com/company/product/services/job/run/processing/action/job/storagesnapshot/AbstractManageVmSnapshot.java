/*
 * Adds the hypervisor side to the storage snapshot actions: a lookup of the job's objects by
 * source vid, removal of the VM snapshots recorded in the run's BackupFromStorageSnapshotInfo, and
 * the failure paths. All of these work on the info kept in the JobRunContext, so what one action
 * removes or clears is seen by the next. handleActionFailed decides between failing the action and
 * falling back to a backup without the storage snapshot; the fallback also destroys the storage
 * snapshot through the inherited cleanupStorageSnapshot.
 */
package com.company.product.services.job.run.processing.action.job.storagesnapshot;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.util.logging.Options;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for the action that snapshots each VM on the hypervisor before the storage snapshot is
 * taken, so the storage snapshot holds a consistent copy of each VM. After the run the VM
 * snapshots are removed again.
 */
public abstract class AbstractManageVmSnapshot extends AbstractStorageSnapshotAction {

    @Autowired
    protected HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * The job's objects by the vid of their source.
     */
    protected Map<String, JobObject> getSourceObjectMap(Job initialJob) throws Exception {
        // The job is reattached inside gr.readAndReturn, so its objects are read within that
        // closure and not from the instance passed in.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                Job job = gr.reattach(initialJob);
                Map<String, JobObject> sourceObjectMap = new HashMap<>();
                for (JobObject jobObject : job.getObjects()) {
                    // Keyed by source vid: if two objects share one, the later one in getObjects
                    // replaces the earlier.
                    sourceObjectMap.put(jobObject.getSourceVid(), jobObject);
                }
                return (T) sourceObjectMap;
            }
        });
    }

    /**
     * Removes the VM snapshots taken for the storage snapshot. A failure on one VM is reported and
     * the next one is cleaned up.
     */
    protected void cleanupVmSnapshot(Job job, BackupFromStorageSnapshotInfo storageSnapshotInfo) {
        if (storageSnapshotInfo == null || storageSnapshotInfo.getVms() == null) {
            return;
        }
        for (StorageSnapshotVmInfo vmInfo : storageSnapshotInfo.getVms().values()) {
            String snapshotId = vmInfo.getOriginalSnapshotId();
            // A null id means no snapshot was recorded for this VM or it was already removed.
            if (snapshotId == null) {
                continue;
            }
            try {
                VirtualMachine vm = InventoryUtils.get(gr, vmInfo.getVid());
                // A VM no longer found in the inventory is passed over, and its snapshot id stays
                // set.
                if (vm == null) {
                    continue;
                }
                alerter.l7info(Options.prefixedBy(job), "storage.snapshot.services.jobrunner.job.action.vm.snapshot.remove",
                        vm.getName(), snapshotId);
                hypervisorDiscoveryService.doSnapshotAction(
                        new DoVmSnapshotActionRequest(DoVmSnapshotActionRequest.SNAPSHOT_ACTION.DESTROY, vm, snapshotId));
                getStorageSnapshotServiceIntegration(job).reportRemovalSnapshotVolatileObject(job, vm, snapshotId);
                // Clearing the id makes a repeated cleanup skip this VM. For example,
                // handleActionFailed with cannotRetry true and a job that does not fail on errors
                // calls cleanupVmSnapshot twice, and the second pass finds every removed id null.
                vmInfo.setOriginalSnapshotId(null);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * No VM could be snapshotted. When the VMs cannot be tried again, their snapshots are cleaned
     * up now. Then the job options decide: the action fails, or the job goes on without the
     * storage snapshot.
     */
    protected RunJobActionResponse handleActionFailed(Job job, JobRunContext jobRunContext, String reason, boolean cannotRetry) {
        BackupFromStorageSnapshotInfo storageSnapshotInfo = jobRunContext.getActionState(BackupFromStorageSnapshotInfo.class);
        // VM snapshots are removed here only when no retry follows; otherwise they are left in
        // place.
        if (cannotRetry) {
            cleanupVmSnapshot(job, storageSnapshotInfo);
        }
        if (isFailedActionWhenCanNotUseStorageSnapshot(job.getJobOptions())) {
            // canRetry is the inverse of cannotRetry.
            return RunJobActionResponse.failed(reason).setCanRetry(!cannotRetry);
        }
        // Fallback path: the VM snapshots and the storage snapshot are removed and the VM map is
        // emptied, so isSkipStorageSnapshotAction turns true once the storage snapshot id is
        // cleared.
        cleanupVmSnapshot(job, storageSnapshotInfo);
        cleanupStorageSnapshot(job, jobRunContext);
        return RunJobActionResponse.succeeded();
    }

    /**
     * The VM cannot be backed up from the storage snapshot, and the job may not back it up
     * otherwise: its job object fails in this run.
     */
    protected void failedActionForSourceVm(JobRunContext jobRunContext, String sourceVid) {
        // The VM is recorded as initially failed, then dropped from the VM map so that later steps
        // and cleanups no longer see it. A null info skips only the map step.
        jobRunContext.addToInitiallyFailedSourceVids(new String[]{sourceVid});
        BackupFromStorageSnapshotInfo storageSnapshotInfo = jobRunContext.getActionState(BackupFromStorageSnapshotInfo.class);
        if (storageSnapshotInfo != null) {
            storageSnapshotInfo.removeVmInfo(sourceVid);
        }
    }
}
