/*
 * Base class for site recovery action items that lock the replica and source resources in their
 * main run and release them in the cleanup run. A subclass acquires the locks through
 * lockReplicaForRecoveryVm and lockSourceVm and keeps the granted container in the locks field;
 * runCleanupAfterMainRun later unlocks it and clears the field. If the replica lock is refused
 * because a running replication job holds it, a warning is raised, that job is stopped for the one
 * source, and the lock is retried every five seconds for about ten minutes. hasFailed turns a
 * refused lock into an error alarm and a retryable failed response with a localized reason.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.lockResource;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.LockSourceItemForProcessingRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsCleanupSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError330;
import com.company.product.services.job.run.processing.action.jobObject.events.ReplicationWasStoppedAlarm;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractLockResources extends AbstractActionItemRunAction implements
		SupportsMainSiteRecoveryActionItemRun, SupportsCleanupSiteRecoveryActionItemRun {

    @Autowired protected LockService lockService;
	@Autowired protected HypervisorDiscoveryService hypervisorDiscoveryService;
	@Autowired protected EventRenderingService eventRenderingService;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
	@Autowired protected JobService jobService;
	@Autowired protected JobExecutionService jobExecutionService;
	@Autowired protected BackupService backupService;

    /**
     * The main run sets this to the granted locks, and runCleanupAfterMainRun releases and clears
     * it; when it is null, the cleanup has nothing to unlock.
     */
    protected LockContainer locks;

	/**
	 * The message key depends on two facts: whether a blocking owner is known and whether the
	 * refused lock was on the source. For example, a target lock blocked by owner X gives reason4
	 * with X's name as its argument, while a source lock with no blocking info gives reason1 with
	 * a null argument.
	 */
	protected RunSiteRecoveryActionItemResponse hasFailed(LockContainer failedLocks, boolean isSource, Job job, Identifiable sourceItem, Identifiable lockItem) {
        BlockingLockInfo blockingLockInfo = failedLocks.getFirstBlockingLockInfo();

        // Missing blocking info is treated the same as blocking info with no owner, so
        // getLockOwner() is only dereferenced further down when both are present.
        boolean hasNoBlockingOwner = blockingLockInfo == null || blockingLockInfo.getLockOwner() == null;

        String key = hasNoBlockingOwner
                ? isSource ? "services.jobrunner.jo.action.lock.reason1" : "services.jobrunner.jo.action.lock.reason3"
                : isSource ? "services.jobrunner.jo.action.lock.reason2" : "services.jobrunner.jo.action.lock.reason4";

        // The alarm describes the activity with the hypervisor type and vid of the source item,
        // even when the refused lock is on the replica.
        alarm(new EventError330(
                                job,
                                sourceItem,
                                lockItem,
                                LockUtils.getShortBlockingActivity(failedLocks),
                                describe(InventoryTypeService.getTypeInfoFromInstance(sourceItem).getHvType(), InventoryTypeService.toVid(sourceItem)))
                );

        // The failure is always marked retryable, whichever lock was refused.
        return RunSiteRecoveryActionItemResponse
                .failed()
                .setCanRetry(true)
                .setReason(Lang.get(key, hasNoBlockingOwner ? null : blockingLockInfo.getLockOwner().getName()));
    }

	@Override
	public RunSiteRecoveryActionItemResponse runCleanupAfterMainRun(RunSiteRecoveryActionItemRequest request) {
		try {
            // cleanup locks
            cleanupLocks(locks);
            // The field is cleared only after unlock returns; if unlock throws, the container
            // stays in the field and a retryable failure is returned.
            locks = null;
		} catch (Throwable t) {
		    alerter.error(t);
		    return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
		}

		return RunSiteRecoveryActionItemResponse.succeeded();
	}


    /**
     * This method takes varargs, and any null entries are skipped, so callers can pass containers
     * that were never assigned.
     */
    protected void cleanupLocks(LockContainer... locks) {
		for (LockContainer lock : locks) {
            if (lock != null) {
                lockService.unlock(lock);
            }
        }
	}

	protected LockContainer lockSourceVm(Job job, LockOwner owner, VirtualMachine vm, boolean exclusive, LockingConstants.LOCK_REASON lockReason, CommonConstants.HvType hvType) throws HypervisorDiscoveryServiceException {
		// The lock is bound to the current thread, and whether it is exclusive is left to the
		// caller.
		LockSourceItemForProcessingRequest request = new LockSourceItemForProcessingRequest()
				.setBindToThread(true)
				.setLockOwner(owner)
				.setSourceObject(vm)
				.setExclusive(exclusive)
				.setLockReason(lockReason);

		return hypervisorDiscoveryService.lockSourceItemForProcessing(request);
	}

	protected LockContainer lockReplicaForRecoveryVm(Job job, LockOwner owner, LockingConstants.LOCK_REASON lockReason, VirtualMachine replicaVm, CommonConstants.HvType hvType) throws Exception {
		// Unlike the source lock, the caller cannot choose shared mode here.
		LockSourceItemForProcessingRequest request = new LockSourceItemForProcessingRequest()
				.setBindToThread(true)
				.setLockOwner(owner)
				.setSourceObject(replicaVm)
				.setExclusive(true) // target should always be locked exclusively
				.setLockReason(lockReason);

		LockContainer replicaLocks = hypervisorDiscoveryService.lockSourceItemForProcessing(request);
		// The blocker is examined only when the first attempt is refused; a granted container is
		// returned unchanged.
		if (!replicaLocks.areAllGranted()) {
			BlockingLockInfo blockingLockInfo = replicaLocks.getFirstBlockingLockInfo();
			// All three conditions must hold: the blocker has an owner, the owner vid is a job,
			// and the lock reason is REPLICATION_JOB_RUN. Any other blocker leaves the refused
			// container for the caller to pass to hasFailed.
			if (blockingLockInfo != null && blockingLockInfo.getLockOwner() != null
					&& InventoryUtils.is(ResourceConstants.TYPE.JOB, blockingLockInfo.getLockOwner().getOwnerVid())
					&& LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN.equals(blockingLockInfo.getLockReason())) {
				// the lock for the replica has been acquired by replication job that is running.
				// In that case, we want to stop the replication and continue.
				// The user is notified of this and the failover waits until the replication job has stopped.

				Job replicationJob = gr.get(Job.class, blockingLockInfo.getLockOwner().getId());

				// The source is resolved with the regular replication mapping, whatever the action
				// type.
				String sourceVid = jobService.getReplicationSourceVidFromTargetVid(InventoryTypeService.toVid(replicaVm));
				Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceVid);
				// The warning is raised before the replication job is stopped, so it is sent even
				// if stopping or waiting fails afterwards.
				notification(new ReplicationWasStoppedAlarm(replicationJob, job, sourceItem, replicaVm, describe(hvType)));

				// The retried container replaces the refused one; it can still be ungranted if the
				// wait runs out.
				replicaLocks = stopReplicationAndLockReplica(replicationJob, sourceVid, request);
			}
		}

		return replicaLocks;
	}

	private LockContainer stopReplicationAndLockReplica(Job replicationJob, String sourceVid, LockSourceItemForProcessingRequest replicaLockRequest) throws Exception {
		String reason = Lang.get("services.jobrunner.jo.action.lock.stop.reason1");
		// Only the given source vid is stopped within the replication job, not the whole job.
		jobExecutionService.stopJob(replicationJob, JobRunTask.STOP_TYPE.SPECIFIC, new String [] {sourceVid}, JobRunTask.STOP_REASON.SITE_RECOVERY_FAILOVER_ACTION, reason);

		LockContainer replicaLocks;
		// waited counts only the sleep time; lock calls add their own time on top.
		long waited = 0;
		// Each pass sleeps before it tries, and the loop goes on while the lock is refused and
		// waited is at most 600000. That gives at most 121 attempts, the last after 605000 ms of
		// sleeping, and the last container is returned whether or not it was granted.
		do {
			// An InterruptedException from the sleep ends the wait and propagates through the
			// throws clause.
			Thread.sleep(5000L);
			waited += 5000L;

			replicaLocks = hypervisorDiscoveryService.lockSourceItemForProcessing(replicaLockRequest);
		} while (!replicaLocks.areAllGranted() && waited <= 600000L);

		return replicaLocks;
	}

	/**
	 * The event is raised at warning level; alarm below raises at error level, both under the
	 * JOB_EXECUTION source.
	 */
	public <T extends BasicEvent & JobAware> void notification(T event) {
		alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, event);
	}

	public <T extends BasicEvent & JobAware> void alarm(T event) {
		alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
	}

	/**
	 * With a null source vid, the descriptor carries only the RECOVER_VM activity and the
	 * hypervisor type.
	 */
	public JobTypeDescriptor describe(CommonConstants.HvType hvType) {
		return describe(hvType, null);
	}

	public JobTypeDescriptor describe(CommonConstants.HvType hvType, String sourceVid) {
		return eventRenderingService.describe(EventConstants.ACTIVITY.RECOVER_VM, hvType, sourceVid);
	}

	/**
	 * This returns true only if the setting has exactly one value and Boolean.parseBoolean accepts
	 * it, for example "TRUE". A read error, an empty list or several values all give false, and a
	 * read error is also reported.
	 */
	protected boolean getLockSourceExclusively() {
        boolean isLockSourceExclusively = false;
        List<String> settings = null;
        try {
            settings = settingsService.getValues("system.job.run.lock.source.vm");
        } catch (SettingServiceException e) {
            alerter.error(e);
        }

        if (settings != null && settings.size() == 1) {
            isLockSourceExclusively = Boolean.parseBoolean(settings.get(0));
        }
        return isLockSourceExclusively;
    }

}
