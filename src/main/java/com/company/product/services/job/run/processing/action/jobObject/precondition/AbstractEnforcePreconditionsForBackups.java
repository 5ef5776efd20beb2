/*
 * Checks, before a backup job object runs, that the backup repositories it reads from and writes
 * to are usable. checkSourceAndTargetStorage finds the source backup object's repository and the
 * target storage, and interrupts maintenance on whichever of them is a BackupRepository. It then
 * checks attachment in one closure, target first and source second, and returns the first failure.
 * checkSourceRepository and checkTargetRepository work from vids instead, through the overridden
 * checkAndAlarmRepoAttached, which interrupts maintenance on the storage vid and then calls the
 * overload that takes objects. Every failed response here sets canRetry to false.
 */
package com.company.product.services.job.run.processing.action.jobObject.precondition;

import com.company.product.dto.Pair;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.model.Savepoint;

/**
 * Check preconditions for backups.<br/>
 * Check if source and target storage are suitable for processing.
 */
public abstract class AbstractEnforcePreconditionsForBackups extends AbstractEnforcePreconditions {
	/**
	 * The source vid must resolve to a BackupObject, because both closures cast it; any other item
	 * type throws ClassCastException.
	 */
	protected RunJobObjectActionResponse checkSourceAndTargetStorage(final RunJobObjectActionRequest request) throws Exception {
		final Job job = request.getContext().getJob();
		final SourceObject sourceObject = request.getContext().getSourceObject();

		//Check if source and target storage are attached and consistent
		final BackupRepository br = gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				@SuppressWarnings("unchecked")
				final Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
				final BackupObject backupObject = (BackupObject) sourceItem;
				return (T) backupObject.getRepository();
			}
		});
		// A source object without a repository gets no maintenance interruption here, and
		// shouldCheckRepoAttached also skips its attachment check.
		if (br != null) {
			checkAndInterruptMaintenance(br);
		}

		final StorageType targetStorageType = InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
		// instanceof is false for null, so a missing target or a target that is not a repository
		// skips both the interruption and the target check.
		if (targetStorageType instanceof BackupRepository) {
			// Target is a backup repository: interrupt its maintenance if running
			checkAndInterruptMaintenance((BackupRepository) targetStorageType);
		}

		return gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				@SuppressWarnings("unchecked")
				final Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

				if (targetStorageType instanceof BackupRepository) {
					BackupRepository br = InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
					// The last argument true marks this as the target check, and its failure
					// response also sets relatedToTargetRepository; the source check below passes
					// false and leaves that flag unset.
					if (shouldCheckRepoAttached(br) && !checkAndAlarmRepoAttached(job, sourceItem, br, true)) {
						return (T) RunJobObjectActionResponse.failed()
								.setReason(Lang.get("services.jobrunner.jo.action.reason.target.br.detached.or.inconsistent"))
								.setCanRetry(false).setRelatedToTargetRepository(true);
					}
				}

				// Runs only when the target check passed or did not apply.
				BackupObject backupObject = (BackupObject) sourceItem;
				BackupRepository br = backupObject.getRepository();
				if (shouldCheckRepoAttached(br) && !checkAndAlarmRepoAttached(job, sourceItem, br, false)) {
					return (T) RunJobObjectActionResponse.failed()
							.setReason(Lang.get("services.jobrunner.jo.action.reason.source.br.detached.or.inconsistent")).setCanRetry(false);
				}

				return (T) RunJobObjectActionResponse.succeeded();
			}
		});
	}

	/**
	 * Returns false for a null or federated repository, so the attachment check is skipped for
	 * both.
	 */
	private boolean shouldCheckRepoAttached(BackupRepository br) {
		return (br != null) && !br.isFederatedRepository();
	}

	@Override
	protected RunJobObjectActionResponse checkSourceRepository(final Job job, final SourceObject sourceObject) throws Exception {
		// Recovery tape backups skip the source repository check and always succeed here.
		if (job.isRecoveryTapeBackup()) {
			return RunJobObjectActionResponse.succeeded();
		}

		String sourceStorageVid = gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				BackupObject sourceItem = (BackupObject) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

				BackupRepository backupRepository = sourceItem.getRepository();
				// For a federated repository, the repository that actually holds the data comes
				// from a savepoint. The savepoint named by the source object's savepoint vid is
				// used; otherwise the item's last savepoint is used. For example, a vid whose
				// decoded pair has second part 42 loads Savepoint 42, and its actualRepositoryId
				// picks the BackupRepository.
				if (backupRepository.isFederatedRepository()) {
					Savepoint savepoint = null;
					if (sourceObject.getSavepointVid() != null) {
						Pair<String, Long> spInfo = InventoryTypeService.fromVid(sourceObject.getSavepointVid());
						savepoint = gr.get(Savepoint.class, spInfo.getTwo());
					}

					if (savepoint == null) {
						savepoint = sourceItem.getLastSavepoint();
					}
					backupRepository = gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
				}

				return (T) InventoryTypeService.toVid(backupRepository);
			}
		});

		// isTarget is false, so the source repository is the one checked and alarmed.
		if (!checkAndAlarmRepoAttached(job, sourceObject.getSourceVid(), sourceStorageVid, false)) {
			return RunJobObjectActionResponse.failed()
					.setReason(Lang.get("services.jobrunner.jo.action.reason.source.br.detached.or.inconsistent"))
					.setCanRetry(false);
		}

		return RunJobObjectActionResponse.succeeded();
	}

	protected RunJobObjectActionResponse checkTargetRepository(Job job, String sourceVid, String targetStorageVid) throws Exception {
		// Backup copies to tape skip the target repository check.
		if (job.isBackupCopyToTape()) {
			return RunJobObjectActionResponse.succeeded();
		}

		if (!checkAndAlarmRepoAttached(job, sourceVid, targetStorageVid, true)) {
			return RunJobObjectActionResponse.failed()
					.setReason(Lang.get("services.jobrunner.jo.action.reason.target.br.detached.or.inconsistent"))
					.setCanRetry(false);
		}

		return RunJobObjectActionResponse.succeeded();
	}

	@Override
	protected Boolean checkAndAlarmRepoAttached(final Job job, final String sourceVid, final String storageVid, final boolean isTarget) throws Exception {
		// Maintenance is interrupted before the read closure runs.
		checkAndInterruptMaintenance(storageVid);

		return gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				@SuppressWarnings("unchecked")
				final Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(gr, sourceVid);
				// getExisting for the storage vid, so the vid must name a BackupRepository.
				final BackupRepository targetStorage = InventoryUtils.getExisting(gr, storageVid);
				return (T) checkAndAlarmRepoAttached(job, sourceItem, targetStorage, isTarget);
			}
		});
	}

	/**
	 * Passes this action's activity along with the job and source object to the preconditions
	 * service, which may throw SavepointServiceException.
	 */
	protected void checkTargetBackup(final Job job, final SourceObject sourceObject) throws SavepointServiceException {
		jobRunPreConditionsService.checkTargetBackup(activity, job, sourceObject);
	}
}
