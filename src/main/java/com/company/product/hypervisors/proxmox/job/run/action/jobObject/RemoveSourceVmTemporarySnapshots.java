/*
 * Proxmox job-object action that, for backup and replication jobs on a VM, removes temporary
 * source-side objects when the ICT state reports that such objects are present. run checks the job
 * type and that the source is a VM, resolves the inventory item, and requires an IctJobObjectState
 * in the run context. Removal happens only on the first call of an instance, and only while an
 * exclusive delete lock is held on the VM. It asks JobRunPreConditionsService to remove seven
 * kinds of Proxmox temporary objects keyed by the VM's plugin identifier, and the lock is released
 * in a finally block.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractRemoveSourceVmTemporarySnapshots;
import com.company.product.services.job.run.processing.action.jobObject.precondition.IctJobObjectState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.preConditions.JobRunPreConditionsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RemoveSourceVmTemporarySnapshots.BEAN_NAME)
@Scope("prototype")
public class RemoveSourceVmTemporarySnapshots extends AbstractRemoveSourceVmTemporarySnapshots {

    public static final String BEAN_NAME = "ProxmoxRemoveSourceVmTemporarySnapshots";

    @Autowired
    private LockService lockService;

    @Autowired
    private JobRunPreConditionsService jobRunPreConditionsService;

    /**
     * Per-instance flag that is set after every run, whether it succeeds or not. With prototype
     * scope each bean instance starts at false, so removal is tried at most once per instance and
     * later calls only log a skip message.
     */
    private boolean runOnce = false;

    /**
     * Accepted job types; any other type fails the run without retry.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.REPLICATION);

    @Override
    protected HasTypeId getSnapshotVolatileObjectType(Identifiable sourceItem) {
        return ProxmoxConstants.TYPE.PROXMOX_SNAPSHOT;
    }

    /**
     * Casts without a check, so a source item that is not a VirtualMachine throws
     * ClassCastException; in run the assertIsVm check comes first.
     */
    @Override
    protected String getSourceVolatileObjectIdentifier(Identifiable sourceItem) {
        return ((VirtualMachine) sourceItem).getPluginIdentifier();
    }

    /**
     * Start and finish both report the snapshot-removal step, whatever the run counter or job
     * type.
     */
    @Override
    public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
        return LogicalStep.STEP.REMOVING_OLD_SNAPSHOTS;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.REMOVING_OLD_SNAPSHOTS;
    }

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            assertIsVm(sourceObject.getSourceVid());
            // Looks up the existing inventory item for the source vid; this item is both the lock
            // target and the object whose temporary volatiles are removed.
            Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

            // Check ICT results
            IctJobObjectState ictState =
                    jobObjectRunContext.getActionState(IctJobObjectState.class);
            // The flag check below depends on the ICT results, so without them the run fails and,
            // like every failure here, cannot be retried.
            if (ictState == null) {
                throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.preconditions.no.ict.state"));
            }

            // ICT results
            // Are source volatile objects present ?
            if (ictState.getLastResponse().hasFlag(RunIctOnSourceObjectResponse.FLAG.SOURCE_VOLATILE_PRESENT)) {
                if (runOnce) {
                    alerter.l7info("services.jobrunner.jo.action.preconditions.skip.sp.removal");
                } else {
                    // Declared outside the try so the finally block can tell whether a lock was
                    // actually granted and must be released.
                    LockResult lockResult = null;
                    try {
                        LockOwner lockOwner = LockOwner.create(Lang.get("services.jobrunner.jo.action.preconditions.remove.temporary.snapshot.lock"));
                        lockResult = lockService.lock(LockRequest.exclusive(sourceItem, lockOwner, true, LockingConstants.LOCK_REASON.DELETE));
                        // When the lock is refused, nothing is removed and the run still succeeds
                        // after a warning.
                        if (lockResult.granted()) {
                            // Remove temporary volatiles only after VM lock !
                            jobRunPreConditionsService.removeSourceVmTemporaryVolatiles(sourceItem, CollectionUtils.arl(
                                    ProxmoxConstants.TYPE.PROXMOX_SNAPSHOT, ProxmoxConstants.TYPE.PROXMOX_VM_STATE_FROZEN,
                                    ProxmoxConstants.TYPE.PROXMOX_VM_STATE_LOCKED,
                                    ProxmoxConstants.TYPE.PROXMOX_VM_STATE_POWERED_ON, ProxmoxConstants.TYPE.PROXMOX_DISK,
                                    ProxmoxConstants.TYPE.PROXMOX_DIRTY_BITMAP, ProxmoxConstants.TYPE.PROXMOX_OVERLAY_FILE),
                                    getSourceVolatileObjectIdentifier(sourceItem));
                        } else {
                            alerter.l7warn(Lang.get("services.jobrunner.jo.action.preconditions.skip.temporary.snapshot.removal"));
                        }
                    } finally {
                        // Only a granted lock is unlocked, even when removal throws; the exception
                        // then reaches the outer catch.
                        if (lockResult != null && lockResult.granted()) {
                            lockService.unlock(lockResult.getUuid());
                        }
                    }
                }
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Cannot retry
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        } finally {
            // Set in finally, so a first call that throws also counts as done.
            runOnce = true;
        }
    }

}
