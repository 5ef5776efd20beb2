/*
 * Copies savepoints from a tape cartridge back into a repository for recovery-from-tape jobs by
 * filling in the tape-specific hooks of the inherited data-copy flow. The current source cartridge
 * lives in the parent job context's TapeCartridgeExecutionOrderState, which every job object of
 * the run shares; that state also holds the per-cartridge lock results and the operation UUID that
 * links a READ activity's start to its finish. Before each savepoint, doBeforeCreateSavepoint
 * makes sure the cartridge holding it is selected. Around the plugin call the cartridge is set to
 * READING and then back to ONLINE, and a savepoint left incomplete on one cartridge is retried on
 * the next. Cartridge eject and the release of prepared resources happen in doAfterCopySavepoints
 * and postRun.
 */
package com.company.product.services.job.run.processing.action.jobObject.tape;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.core.model.AbstractTapeJobEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.interfaces.storage.BackupObjectStorage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.action.jobObject.tape.state.RecoveryBackupFromTapeJobObjectState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.tape.RecoveryTapeBackupToRepositoryJobService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.integration.TapeDeviceJobServiceIntegration;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.TapeLibraryJobServiceIntegration;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance, so fields such as
 * transitBackupEncryptionInfo, which prepareBackupEncryptionInfoForPluginCall assigns and later
 * reads, are kept per instance.
 */
@Component(RecoveryBackupFromTapeDataCopy.BEAN_NAME)
@Scope("prototype")
public class RecoveryBackupFromTapeDataCopy extends AbstractTapeBackupCopyDataCopy {

	public static final String BEAN_NAME = "RecoveryBackupFromTapeDataCopy";

	@Autowired
	private RecoveryTapeBackupToRepositoryJobService recoveryTapeBackupToRepositoryJobService;

	@Override
	protected void assertSupportedJob(Job job) throws JobRunnerException {
		// Any job that is not a recovery of a tape backup to a repository is rejected with a
		// localized error before any work is done.
		if (!job.isRecoveryTapeBackupToRepository()) {
			throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.job.not.supported"));
		}
	}

	@Override
	protected boolean shouldUseSourceSavepointType(boolean isTargetIncrementalWithFullBackups, BackupObjectStorage sourceStorage, BackupObjectStorage targetStorage, JobOptions.SAVEPOINT_RETENTION_MODE savepointRetentionMode) {
		// The answer does not depend on any argument, so the copy always keeps the source
		// savepoint's type, whatever the target layout, storages or retention mode.
		return true;
	}

	@Override
	protected LockContainer lockSavepointForProcessing(Job job, BackupObject sourceBo, Savepoint savepoint) {
		// Only a shared lock on the savepoint is requested, owned by the job and tagged with the
		// recovery-from-tape reason, so other shared holders can read the same savepoint at the
		// same time.
		return lockService.lock(
				CollectionUtils.arl(
						LockRequest.shared(savepoint, LockOwner.create(job), true, LockingConstants.LOCK_REASON.RECOVERY_BACKUPS_FROM_TAPE)
				),
				null
		);
	}

	@Override
	protected void unLockResources(LockContainer lockContainer) {
		// Releases the container that lockSavepointForProcessing returned.
		lockService.unlock(lockContainer);
	}

	@Override
	public Pair<List<Savepoint>, List<Savepoint>> collectAffectedSavepoints(
			SourceObject jobObject, boolean isIncrementalWithFullBackups, boolean fullBackup,
			JobObjectRunContext jobObjectRunContext, RunJobObjectActionRequest request
	) throws Exception {
		RunJobObjectActionResponse response = recoveryTapeBackupToRepositoryJobService.calcRecoverySavepoints(request);
		// A failed calculation ends the job object with the service's reason before the state is
		// read.
		if (response.isFail()) {
			throw new JobRunnerException(response.getReason());
		}
		RecoveryBackupFromTapeJobObjectState state = getState(jobObjectRunContext);
		// The list is copied, so later changes to it leave the state's list untouched; the second
		// list is always empty, so this job never marks savepoints for removal.
		List<Savepoint> spToAdd = new ArrayList<>(state.getSavepointsForRecovery());
		List<Savepoint> spToRemove = new ArrayList<>();
		return new ImmutablePair(spToAdd, spToRemove);
	}

	@Override
	protected BackupObjectStorage getSourceStorage(JobObjectRunContext jobObjectRunContext) throws Throwable {
		// The cartridge is read from the parent job context rather than the job object, so every
		// job object sees the same current cartridge; it is reattached through gr before use.
		TapeCartridgeExecutionOrderState tapeCartridgeState = jobObjectRunContext.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
		return gr.reattach(tapeCartridgeState.getTapeCartridge());
	}

	@Override
	protected BackupObjectStorage getTargetStorage(JobObjectRunContext jobObjectRunContext) throws Throwable {
		SourceObject sourceObject = jobObjectRunContext.getSourceObject();
		// The target is the existing inventory object named by the source object's target storage
		// vid.
		return InventoryUtils.getExisting(gr, sourceObject.getTargetStorageVid());
	}

	@Override
	protected void doBeforeCallPlugin(JobObjectRunContext jobObjectRunContext) throws Throwable {
		JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
		TapeCartridgeExecutionOrderState tapeCartridgeState = jobRunContext.getActionState(TapeCartridgeExecutionOrderState.class);
		// The cast holds because getSourceStorage returns the cartridge stored in the
		// execution-order state.
		TapeCartridge sourceCartridge = (TapeCartridge) getSourceStorage(jobObjectRunContext);
		TapeDevice sourceDevice = tapeService.getTapeDeviceByAssignedCartridge(sourceCartridge);
		TapeDeviceJobServiceIntegration integration = tapeService.getTapeDeviceJobServiceIntegration(sourceDevice);

		// READING lasts for the plugin call; doAfterJobResponse sets the cartridge back to ONLINE
		// whatever the outcome.
		tapeCartridgeService.updateStatus(sourceCartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.READING);

		// A READ STARTED activity is generated only while no operation UUID is set;
		// doAfterJobResponse clears the UUID after reporting OK or FAILED, so the next plugin call
		// opens a new operation, while calls made before that reuse the open one.
		if (tapeCartridgeState.getTapeCartridgeOperationUuid() == null) {
			tapeCartridgeState.setTapeCartridgeOperationUuid(UUID.randomUUID().toString());
			integration.generateActivity(sourceCartridge, tapeCartridgeState.getTapeCartridgeOperationUuid(), AbstractTapeJobEvent.ACTION.READ, AbstractTapeJobEvent.TYPE.STARTED, null, null, getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());
		}
	}

	@Override
	protected RunJobObjectActionResponse doAfterJobResponse(
			JobObjectRunContext jobObjectRunContext,
			RunDataCopyResponse runDataCopyResponse,
			Savepoint savepoint, JobObjectRunListener jobObjectRunListener,
			boolean fullBackup, JobConstants.FULL_BACKUP_MODE fullBackupMode,
			RunJobObjectActionRequest runJobObjectActionRequest,
			String prevSpUuid, String internalSpIdentifier, DateTime copyDate,
			boolean isIncrementalWithFullBackups, String targetStorageVid
	) throws Throwable {
		SourceObject sourceObject = jobObjectRunContext.getSourceObject();
		RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
		TapeCartridgeExecutionOrderState tapeJobState = getTapeJobState(jobObjectRunContext);
		TapeCartridge sourceCartridge = (TapeCartridge) getSourceStorage(jobObjectRunContext);
		TapeDeviceJobServiceIntegration integration = getTapeDeviceIntegration(sourceCartridge);
		JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
		tapeCartridgeService.updateStatus(sourceCartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
		// A stopped run is treated like a success here: the target is still analyzed, with the
		// stopped flag passed on.
		if (response.isOk() || response.isStopped()) {
			JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
			dataCopyProcessingService.analyzeBackupObjectTarget(
					runDataCopyResponse,
					jobObjectRunContext.getSourceObject(),
					jobObjectRunContext.getSrcInfo(),
					response.isStopped(),
					null,
					jobObjectRunContext.getJobExecutionStep(),
					(BackupCopyJob) getLastPluginJob(),
					jobExecution.getSummary().getScheduleName(),
					getKeepImmutableSavepointCountInMinutes(jobRunContext),
					targetStorageVid
			);
			// Closes the READ activity under the same UUID as OK with the plugin's reason text,
			// then clears the UUID so the next doBeforeCallPlugin starts a new operation.
			integration.generateActivity(sourceCartridge, tapeJobState.getTapeCartridgeOperationUuid(), AbstractTapeJobEvent.ACTION.READ, AbstractTapeJobEvent.TYPE.OK, recoveryTapeBackupToRepositoryJobService.convertToReasonText(runDataCopyResponse.getPluginReason()), null, getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());
			tapeJobState.setTapeCartridgeOperationUuid(null);
		} else if (response.isFail()) {
			alerter.l7info(Options.prefixedBy(sourceObject, savepoint, sourceCartridge), "services.tape.jo.recovery.from.tape.failed", response.getReason());
			BackupCopyFinishedJobStateInfo jobStateInfo = getJobStateOnFailedResponse(runDataCopyResponse);
			// Even when the response failed, the READ activity is reported OK if the plugin's last
			// job state says SUCCEEDED; a null state counts as not succeeded.
			boolean jobStateInfoSucceeded = jobStateInfo != null && com.company.product.api.plugin.features.job.model.Job.JobState.SUCCEEDED == jobStateInfo.getState();
			String reason = recoveryTapeBackupToRepositoryJobService.convertToReasonText(runDataCopyResponse.getPluginReason());
			// The latest alarm is fetched only when the plugin gave no reason text, so the
			// activity carries the alarm only in place of a missing reason.
			Event latestEvent = reason == null ? recoveryTapeBackupToRepositoryJobService.getLatestAlarm(jobObjectRunContext.getJob(), jobObjectRunContext.getSourceObject(), sourceCartridge) : null;
			integration.generateActivity(sourceCartridge, tapeJobState.getTapeCartridgeOperationUuid(), AbstractTapeJobEvent.ACTION.READ, jobStateInfoSucceeded ? AbstractTapeJobEvent.TYPE.OK : AbstractTapeJobEvent.TYPE.FAILED, reason, latestEvent, getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());
			tapeJobState.setTapeCartridgeOperationUuid(null);

			// the savepoint was not complete on this cartridge: switch to the next cartridge and retry the savepoint
			boolean incompleteBackupWithFull = runDataCopyResponse.isFailedByIncompleteSavepoint();
			if (incompleteBackupWithFull) {
				// Before switching, the old cartridge is ejected, its lock from the shared state
				// is released and prepared resources are reset; the next cartridge is then stored
				// in the shared state, so getSourceStorage returns it on later calls.
				TapeCartridge nextCartridge = tapeCartridgeService.getNextCartridge(sourceCartridge);
 				jobRunContext.setNextSavepoint(false);
				alerter.l7info(Options.prefixedBy(sourceObject, savepoint, sourceCartridge), "services.tape.job.next.source.cartridge.request", StringUtils.toString(nextCartridge));
				integration.ejectCartridge(jobObjectRunContext.getJob(), sourceCartridge);
				lockService.unlock(tapeJobState.getLockResult(sourceCartridge));
				recoveryTapeBackupToRepositoryJobService.resetPreparedResources(runJobObjectActionRequest);
				tapeJobState.setTapeCartridge(nextCartridge);
				alerter.l7info(Options.prefixedBy(sourceObject, savepoint, nextCartridge), Lang.get("services.tape.jo.recovery.from.tape.next.tape.waiting", CommonUtils.getNoneOnEmptyName(nextCartridge)));
				if (nextCartridge != null) {
					// A failed selection of the next tape is returned as is, and the savepoint is
					// not retried.
					RunJobObjectActionResponse selectNextTapeResponse = recoveryTapeBackupToRepositoryJobService.doSelect(runJobObjectActionRequest);
					if (!selectNextTapeResponse.isOk()) {
						return selectNextTapeResponse;
					}
					// Retries the same savepoint from the new cartridge; the result of that call
					// is returned in place of this failure.
					return createSavepoint(savepoint, jobObjectRunContext, jobObjectRunListener, fullBackup, fullBackupMode, runJobObjectActionRequest, null, internalSpIdentifier, false, isIncrementalWithFullBackups);
				} else {
					// With no next cartridge, the plugin's failure reason is replaced by a "cannot
					// find" message.
					response = RunJobObjectActionResponse.failed(Lang.get("services.tape.jo.recovery.from.tape.cannot.find"));
				}
			}
		}
		return response;
	}

	@Override
	protected void prepareBackupEncryptionInfoForPluginCall(
			Job job,
			BackupEncryptionInfo backupEncryptionInfo,
			BackupObject sourceItem,
			BackupObject targetItem,
			TransporterHost sourceTransporter,
			TransporterHost targetTransporter,
			boolean fullBackup,
			JobConstants.FULL_BACKUP_MODE fullBackupMode,
			boolean crossTape
	) throws Exception {
		// Three cases: source already encrypted, encryption only requested in the job options, or
		// neither, in which case nothing is set and no transporter check is made.
		JobOptions jobOptions = job.getJobOptions();
		boolean isUsedBackupEncryption = false;

		if (backupEncryptionInfo.isUseBackupEncryption()) {
			// A source that needs a password raises a BECR002 alarm and stops the copy.
			if (backupEncryptionInfo.isNeedPassword()) {
				alarm(new EventBecr002(job, sourceItem, describe(job, null)));
				throw new JobRunnerException("Feature does not support");
			}
			backupEncryptionInfo.setHasEncryptedSource(true);

			JobConstants.BACKUP_ENCRYPTION backupEncryptionMode = JobConstants.BACKUP_ENCRYPTION.SOURCE_ENCRYPTION;
			// Example: an encrypted source with a non-null backup id gets SOURCE_RE_ENCRYPTION;
			// with a null id it stays SOURCE_ENCRYPTION.
			if (backupEncryptionInfo.getBackupId() != null) {
				backupEncryptionMode = JobConstants.BACKUP_ENCRYPTION.SOURCE_RE_ENCRYPTION;
			}
			backupEncryptionInfo.setEncryptionMode(backupEncryptionMode);
			isUsedBackupEncryption = true;
		}

		else if (jobOptions.isUseBackupEncryption()) {
			// A cross-tape copy does not build transit encryption info but reuses what an earlier
			// call on this instance built; if none exists, or it has encryption off, the copy
			// fails.
			if (crossTape) {
				if (transitBackupEncryptionInfo == null || !transitBackupEncryptionInfo.isUseBackupEncryption()) {
					throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.backup.copy.encryption.cross.tapes.error"));
				} else {
					alerter.info(Options.prefixedBy(job),	Lang.get("services.jobrunner.jo.action.backup.copy.encryption.cross.tapes"));
				}
			} else {
				// Outside cross-tape copies the transit info is rebuilt on each call, and the
				// previous value is passed in to the builder.
				transitBackupEncryptionInfo = buildTransitBackupEncryptionInfo(jobOptions, targetItem, transitBackupEncryptionInfo, fullBackup, fullBackupMode);
			}
			isUsedBackupEncryption = true;
		}

		if (isUsedBackupEncryption) {
			// Transporters are checked only when either encryption branch applied.
			validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
		}
	}

	@Override
	protected BackupCopyFinishedJobStateInfo getJobStateOnFailedResponse(RunDataCopyResponse runDataCopyResponse) {
		// Only a BackupCopyFinishedJobStateInfo is returned; any other type gives null, which
		// doAfterJobResponse reads as not succeeded.
		if (runDataCopyResponse.getLastPluginJobState() != null && runDataCopyResponse.getLastPluginJobState() instanceof BackupCopyFinishedJobStateInfo) {
			return (BackupCopyFinishedJobStateInfo) runDataCopyResponse.getLastPluginJobState();
		}
		return null;
	}

	private RecoveryBackupFromTapeJobObjectState getState(JobObjectRunContext context) {
		return context.getActionState(RecoveryBackupFromTapeJobObjectState.class);
	}

	@Override
	protected RunJobObjectActionResponse doBeforeCreateSavepoint(RunJobObjectActionRequest request, Savepoint sourceSavepoint) throws Throwable {
		JobObjectRunContext jobObjectRunContext = request.getContext();
		Job job = jobObjectRunContext.getJob();
		SourceObject sourceObject = jobObjectRunContext.getSourceObject();
		TapeCartridgeExecutionOrderState tapeJobState = jobObjectRunContext.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
		// The savepoint's first cartridge is the one to start reading from; later cartridges are
		// reached through the incomplete-savepoint retry in doAfterJobResponse.
		TapeCartridge sourceCartridge = tapeCartridgeService.getFirstCartridgeBySavepoint(sourceSavepoint);
		TapeCartridge usedSourceCartridge = tapeJobState.getTapeCartridge() == null ? null : gr.reattach(tapeJobState.getTapeCartridge());
		// With no cartridge chosen yet, the savepoint's cartridge is recorded and selected.
		if (usedSourceCartridge == null) {
			tapeJobState.setTapeCartridge(sourceCartridge);
			return recoveryTapeBackupToRepositoryJobService.doSelect(request);
		}
		// A different cartridge is needed: an ONLINE old cartridge is ejected, the new one
		// recorded, the all-resources flag cleared and the transporter load removed before
		// selecting again; the same cartridge succeeds without a new selection.
		if (!usedSourceCartridge.equals(sourceCartridge)) {
			alerter.l7info(Options.prefixedBy(sourceObject, sourceSavepoint, sourceCartridge, usedSourceCartridge), "services.tape.job.next.source.cartridge.request", StringUtils.toString(sourceCartridge));
			if (TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE == usedSourceCartridge.getStatus()) {
				TapeDeviceJobServiceIntegration integration = getTapeDeviceIntegration(usedSourceCartridge);
				integration.ejectCartridge(job, usedSourceCartridge);
			}
			tapeJobState.setTapeCartridge(sourceCartridge);
			tapeJobState.setHasAllResourcesForJob(false);
			recoveryTapeBackupToRepositoryJobService.removeTransporterLoad(request);
			return recoveryTapeBackupToRepositoryJobService.doSelect(request);
		}
		return RunJobObjectActionResponse.succeeded();
	}

	@Override
	public void doAfterCopySavepoints(RunJobObjectActionRequest request) {
		try {
			TapeCartridge sourceCartridge = (TapeCartridge) getSourceStorage(request.getContext());
			if (sourceCartridge != null) {
				// An OFFLINE cartridge is skipped, and eject is requested only through a tape
				// library integration.
				if(TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE != sourceCartridge.getStatus()){
					Job job = request.getContext().getJob();
					TapeDeviceJobServiceIntegration integration = getTapeDeviceIntegration(sourceCartridge);
					if (integration instanceof TapeLibraryJobServiceIntegration) {
						integration.ejectCartridge(job, sourceCartridge);
					}
				}
			}
		} catch (Throwable t) {
			// Errors are logged and swallowed, so a failed eject does not change the copy's
			// outcome.
			alerter.error(t);
		}
	}

	@Override
	public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
		try {
			// Prepared resources are reset first; if that throws, the error is logged and the base
			// postRun still runs.
			recoveryTapeBackupToRepositoryJobService.resetPreparedResources(request);
		} catch (Throwable t) {
			alerter.error(t);
		}
		return super.postRun(request);
	}
}
