/*
 * Selects and locks a source and a target transporter for one replicated job object during a site
 * recovery action, then unlocks them in cleanup and cancels any waiting load request in the post
 * run. The main run reads two states from the shared action run context: a
 * ManageTransporterLoadState and a TransporterDetectionResponse. It passes them, with a disk
 * count, to a selection service that subclasses supply. It stores the resulting lock response in
 * the item context, where runCleanupAfterMainRun finds it again. Fields on the instance remember
 * the chosen transporter ids, so a later run of the same instance asks the service to select again
 * from those ids instead of starting fresh.
 */
package com.company.product.services.job.run.processing.action.siteRecovery;

import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageTransporterLoadState;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsCleanupSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersAgainRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.UnlockTransportersRequest;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.dto.LoadResult;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Select source and target transporter and lock them. This action item should be run after
 * {@link ManageTransporterLoad}.
 */
public abstract class AbstractSelectAndLockTransporters extends AbstractActionItemRunAction
		implements SupportsMainSiteRecoveryActionItemRun, SupportsCleanupSiteRecoveryActionItemRun,
		SupportsPostSiteRecoveryActionItemRun {

	/**
	 * Used only by postRun to cancel the waiting transporter load request; selecting and unlocking
	 * go through getService().
	 */
	@Autowired
	protected TransporterService transporterService;

	/**
	 * Set to true in the finally block of run after every outcome, including failures and
	 * exceptions, so any later call on this instance counts as a repeat run.
	 */
	private boolean hasRunOnce = false;

	/**
	 * Hold the ids from the most recent successful selection; a failed or stopped run returns
	 * before they are reassigned, so older ids stay in place.
	 */
	private Long sourceTransporterId = null;
	private Long targetTransporterId = null;

	@Override
	public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
		try {
			RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
			TransporterDetectionResponse transporterDetectionResponse = request.getActionRunContext()
					.getActionState(TransporterDetectionResponse.class);
			ManageTransporterLoadState transporterLoadState = request.getActionRunContext()
					.getActionState(ManageTransporterLoadState.class);

			// Without a load state there is no per-object LoadResult to pass along; the exception
			// is caught below and turns into a retryable failure.
			if (transporterLoadState == null) {
				throw new JobRunnerException(
						Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.state"));
			}
			JobObject replicationJobObject = actionItemContext.getReplicationJobObject();
			Job.TYPE jobType = replicationJobObject.getJob().getType();
			// The load result is looked up by the object's vid and may be null when the map has no
			// entry for it; it is passed on unchanged.
			LoadResult transporterLoadResult = transporterLoadState.getSourceObjectToLoad()
					.get(InventoryTypeService.toVid(replicationJobObject));
			Job job = request.getJobRunContext().getJob();

			int diskLoad = getDiskLoad(jobType, replicationJobObject);

			// A count of zero means there is nothing to transfer, so the item fails with a reason
			// before any transporter is selected or locked.
			if (diskLoad < 1) {
				String reason = Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.disks");
				return RunSiteRecoveryActionItemResponse.failed().setReason(reason);
			}

			// set booleans for target and source transporter locking
			final boolean lockSourceTransporter = isLockSourceTransporter(jobType, replicationJobObject);
			final boolean lockTargetTransporter = isLockTargetTransporter(jobType, replicationJobObject);
			// Repeats only when an earlier run on this instance left both ids set; a first run, or
			// a run after one that never succeeded, takes the fresh selection path.
			final boolean againRequest = hasRunOnce && (sourceTransporterId != null)
					&& (targetTransporterId != null);
			SiteRecoveryAction siteRecoveryAction = request.getSiteRecoveryActionWithDetails();
			EventConstants.ACTIVITY activity = SiteRecoveryActionUtils.getEventActivity(siteRecoveryAction);

			SelectAndLockTransportersResponse tlResult;

			// The repeat request carries the previously locked ids plus every field the first
			// request sets, and the job type is fixed to REPLICATION in both branches whatever
			// jobType produced the disk count.
			if (againRequest) {
				tlResult = getService().selectAndLockTransportersAgain(
						new SelectAndLockTransportersAgainRequest()
								.setSourceTransporterId(sourceTransporterId)
								.setTargetTransporterId(targetTransporterId)
								.setSrcInfo(actionItemContext.getSrcInfo())
								.setSourceObject(replicationJobObject)
								.setSourceObjects(request.getActionRunContext().getReplicationJobObjects())
								.setJobType(Job.TYPE.REPLICATION).setHvType(siteRecoveryAction.getHvType())
								.setLockSourceTransporter(lockSourceTransporter)
								.setLockTargetTransporter(lockTargetTransporter).setDiskCount(diskLoad)
								.setTransporterDetectionResponse(transporterDetectionResponse)
								.setTransporterLoadResult(transporterLoadResult).setJob(job)
								.setPreferredJobOptions(replicationJobObject.getJob().getJobOptions())
								.setSiteRecoveryAction(siteRecoveryAction).setActivity(activity)
								.setStopListener(request.getProgressListener()));

			} else {
				tlResult = getService().selectAndLockTransporters(new SelectAndLockTransportersRequest()
						.setSrcInfo(actionItemContext.getSrcInfo()).setSourceObject(replicationJobObject)
						.setSourceObjects(request.getActionRunContext().getReplicationJobObjects())
						.setJobType(Job.TYPE.REPLICATION).setHvType(siteRecoveryAction.getHvType())
						.setLockSourceTransporter(lockSourceTransporter)
						.setLockTargetTransporter(lockTargetTransporter).setDiskCount(diskLoad)
						.setTransporterDetectionResponse(transporterDetectionResponse)
						.setTransporterLoadResult(transporterLoadResult).setJob(job)
						.setPreferredJobOptions(replicationJobObject.getJob().getJobOptions())
						.setSiteRecoveryAction(siteRecoveryAction).setActivity(activity)
						.setStopListener(request.getProgressListener()));
			}

			// Stopped is tested before failed, so a result that is both is reported as stopped; a
			// failed result keeps the service's retry flag.
			if (tlResult.isFailed() || tlResult.isStopped()) {
				alerter.l7warn("services.jobrunner.jo.action.vm.selecting.transporters.ended",
						tlResult.getResult());

				if (tlResult.isStopped()) {
					return RunSiteRecoveryActionItemResponse.stopped();
				} else if (tlResult.isFailed()) {
					return RunSiteRecoveryActionItemResponse.failed().setCanRetry(tlResult.isCanRetry())
							.setReason(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
				}
			}

			// save ids for possible re-requests
			sourceTransporterId = tlResult.getSourceTransporter().getId();
			targetTransporterId = tlResult.getTargetTransporter().getId();

			// expose the lock response as action state
			actionItemContext.addActionState(tlResult);
			// Used transporters are reported only on the first selection, so repeat runs do not
			// count the same pair again.
			if (!againRequest) {
				request.getJobRunContext().getJobRunStatistics().reportUsedTransporters(
						tlResult.getSourceTransporter(), tlResult.getTargetTransporter());
			}

			return RunSiteRecoveryActionItemResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
		} finally {
			hasRunOnce = true;
		}
	}

	/**
	 * Gets the load of detected disks that needs to be handled for current "system VM".
	 *
	 * @param jobType the jobType
	 * @param jobObject the selected {@link JobObject} to synchronise
	 * @return the disk load
	 */
	protected int getDiskLoad(Job.TYPE jobType, JobObject jobObject) {
		// FLASH_BOOT always counts as a single disk. Other types count the mappings that are not
		// skipped and whose source vid is a virtual disk: with three mappings, one a skipped disk
		// and one a non-disk, the count is 1.
		int diskLoad;
		switch (jobType) {
		case FLASH_BOOT:
			diskLoad = 1;
			break;

		default:
			// the default case covers the replication use case (and also others)
			diskLoad = 0;
			for (ComponentMapping cm : jobObject.getComponentMappings()) {
				if (!cm.isSkipped() && InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
					diskLoad++;
				}
			}
			break;
		}
		return diskLoad;
	}

	/**
	 * Decides if for a given job type and {@link JobObject} the {@link SourceTransporter} should
	 * be locked.
	 *
	 * @param jobType the jobType
	 * @param jobObject the selected {@link JobObject} to synchronise
	 * @return true if the source transporter should be locked
	 */
	protected boolean isLockSourceTransporter(Job.TYPE jobType, JobObject jobObject) {
		// Defaults to false; subclasses override this to have the service lock the source side.
		return false;
	}

	/**
	 * Decides if for a given job type and {@link JobObject} the {@link TargetTransporter} should
	 * be locked.
	 *
	 * @param jobType the job type
	 * @param jobObject the selected {@link JobObject} to synchronise
	 * @return true if the target transporter should be locked
	 */
	protected boolean isLockTargetTransporter(Job.TYPE jobType, JobObject jobObject) {
		// Defaults to false; subclasses override this to have the service lock the target side.
		return false;
	}

	/**
	 * Unlocks only when run stored a lock response for this item. If run failed before storing
	 * one, this succeeds without contacting the service. A missing load state here throws and
	 * becomes a retryable failure.
	 */
	@Override
	public RunSiteRecoveryActionItemResponse runCleanupAfterMainRun(
			RunSiteRecoveryActionItemRequest request) {
		try {
			RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
			SelectAndLockTransportersResponse tlResult = actionItemContext
					.getActionState(SelectAndLockTransportersResponse.class);
			if (tlResult != null) {
				final JobObject jobObject = actionItemContext.getReplicationJobObject();

				ManageTransporterLoadState transporterLoadState = request.getActionRunContext()
						.getActionState(ManageTransporterLoadState.class);

				if (transporterLoadState == null) {
					throw new JobRunnerException(
							Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.state"));
				}

				LoadResult transporterLoadResult = transporterLoadState.getSourceObjectToLoad()
						.get(InventoryTypeService.toVid(jobObject));
				// The unlock request gets both the object's load result and the stored lock
				// response.
				getService().unlockTransporters(new UnlockTransportersRequest()
						.setTransporterLoadResult(transporterLoadResult).setTransporterLockResponse(tlResult));
			}

			return RunSiteRecoveryActionItemResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
		}
	}

	/**
	 * Cancels the waiting transporter load request for this object by its request id; when the
	 * load state or the object's load result is absent, it just succeeds.
	 */
	@Override
	public RunSiteRecoveryActionItemResponse postRun(RunSiteRecoveryActionItemRequest request) {
		// transporter load request cleanup
		try {
			final RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
			final JobObject jobObject = actionItemContext.getReplicationJobObject();
			final ManageTransporterLoadState transporterLoadState = request.getActionRunContext()
					.getActionState(ManageTransporterLoadState.class);

			if (transporterLoadState != null) {
				final LoadResult loadResult = transporterLoadState.getSourceObjectToLoad()
						.get(InventoryTypeService.toVid(jobObject));

				if (loadResult != null) {
					transporterService.cancelWaitingTransporterLoadRequest(loadResult.getRequestId());
				}

			}

			return RunSiteRecoveryActionItemResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
		}
	}

	/**
	 * Supplies the selection service that run and runCleanupAfterMainRun use for select, reselect
	 * and unlock calls.
	 */
	protected abstract AbstractTransporterSelectionService getService();

	protected abstract Set<Job.TYPE> getSupportedJobTypes();

}
