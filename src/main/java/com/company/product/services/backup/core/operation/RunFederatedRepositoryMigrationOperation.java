/*
 * Migrates the savepoints of one federated repository member, or of a single backup object on it,
 * into the federated repository, and reports the outcome as events. run first cleans up volatile
 * savepoints tied to the member, then collects per-object savepoint lists with progress shares,
 * locks the member and marks it MIGRATING. startMigration then reserves transporter load and hands
 * each object to migrateBackupObject, whose response drives handleMigrateBackupObjectResponse to
 * finalize the migrated copies and orphan or remove the source savepoints. One
 * RepositoryMigrationContext is shared across the whole loop and holds the migrated savepoints, a
 * target lock and transporter load responses, so it is reset per object and released at the end.
 * stop finds the registered MigrateRepositoryOperation and stops its progress listener, which the
 * per-object steps poll.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.MigrateFederatedRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsResponse;
import com.company.product.services.backup.core.call.SetImmutableSavepointRequest;
import com.company.product.services.backup.core.call.StopMigrateFederatedRepositoryRequest;
import com.company.product.services.backup.core.dto.BackupObjectMigrationInfo;
import com.company.product.services.backup.core.event.EventError365;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError1;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError2;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError3;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError5;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError6;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError7;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError8;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError9;
import com.company.product.services.backup.core.event.backupmigration.FederatedRepositoryMigrationFailedEvent;
import com.company.product.services.backup.core.event.backupmigration.FederatedRepositoryMigrationFinishedEvent;
import com.company.product.services.backup.core.event.backupmigration.FederatedRepositoryMigrationStartedEvent;
import com.company.product.services.backup.core.event.backupmigration.FederatedRepositoryMigrationStoppedEvent;
import com.company.product.services.backup.core.exception.BackupRepositoryMigrationException;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.operations.MigrateBackupObjectOperation;
import com.company.product.services.backup.core.operations.MigrateRepositoryOperation;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStateInfo;
import com.company.product.services.backup.repository.BackupRepositoryMigrationService;
import com.company.product.services.backup.repository.BackupRepositoryMigrationServiceException;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.call.RunRepositoryMigrationResponse;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.dto.RepositoryMigrationContext;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.ProgressWriter;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.AssignTransporterNonJobLoadRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.loadBalancing.TransporterLoadManagerService;
import com.company.product.services.transporter.loadBalancing.dto.TransporterLoad;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.services.util.volatiles.integration.DefaultVolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.model.VolatileObject;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component registered under its own class name. It uses gr, alerter, lockService,
 * operationService, backupObjectService, savepointService, transporterService and other helpers
 * that are not declared here and come from AbstractRepositoryOperation or above.
 */
@Component("RunFederatedRepositoryMigrationOperation")
public class RunFederatedRepositoryMigrationOperation extends AbstractRepositoryOperation {

    /**
     * Runs the actual migration of one backup object inside migrateBackupObject; each call
     * receives the shared context and a progress listener scoped to that object.
     */
    @Autowired
    private BackupRepositoryMigrationService backupRepositoryMigrationService;

    /**
     * Used only to read the member repository's clock when judging whether a source savepoint is
     * still immutable.
     */
    @Autowired
    private BackupRepositoryService backupRepositoryService;

    /**
     * Supplies the current load summary of a transporter host for hasTransporterLoadAvailable.
     */
    @Autowired
    private TransporterLoadManagerService transporterLoadManagerService;

    /**
     * Entry point for one migration run. The federated repository is looked up through the
     * member's federated repository id. Any Throwable from the body is reduced to its root cause
     * and rethrown as BackupServiceException, after the member status is reset to NONE and a
     * failed event is sent. The operation is unregistered and the lock is released in every case.
     */
    public void run(MigrateFederatedRepositoryRequest request) throws BackupServiceException {
        LockContainer lock = null;
        BackupRepository federatedRepositoryMember = gr.reattach(request.getBackupRepository());
        BackupRepository federatedRepository = gr.get(BackupRepository.class, federatedRepositoryMember.getFederatedRepositoryId());
        // A null backup object means every object related to the member is migrated; otherwise
        // only that one object is.
        BackupObject backupObject = request.getBackupObject() != null ? gr.reattach(request.getBackupObject()) : null;
        DateTime start = DatetimeUtils.getCurrentDatetime();
        // This UUID ties together the started, finished, stopped and failed events of one run.
        String processUuid =  UUID.randomUUID().toString();
        Operation operation = null;
        try {

            alerter.setLogPrefix(Options.prefixedBy(federatedRepositoryMember));
            alerter.l7info("activity.backup.federated.repo.migration.start", request.getInitiator(), federatedRepositoryMember.getName(), federatedRepository.getName(), backupObject != null ? backupObject.getName() : "");
            // The cleanup catches all of its own errors, so a failure there is only logged and the
            // migration goes on.
            doBeforeRunMigrate(federatedRepositoryMember);

            // Throws when no object qualifies, so past this line migrationInfos holds at least one
            // entry; the get(0) calls here and in startMigration rely on that.
            List<BackupObjectMigrationInfo> migrationInfos = collectMigrationBackupInfo(federatedRepository, federatedRepositoryMember, backupObject);

            AbstractEvent event = new FederatedRepositoryMigrationStartedEvent(federatedRepository, federatedRepositoryMember, backupObject, processUuid, migrationInfos.size())
                    .setBackupRepositoryName(federatedRepositoryMember.getName())
                    .setFederatedRepositoryName(federatedRepository.getName())
                    .setBackupObjectName(backupObject != null ? backupObject.getName() : null)
                    .setInitiator(request.getInitiator())
                    .setInitiatorUser(request.getInitiatorUser());

            // The started event is carried by this listener, and the same listener is wrapped by
            // the operation below, which is how stop() later reaches it.
            ProgressListener pl = getProgressListener(event, federatedRepositoryMember, PlatformEventConstants.TYPE.EVENT, null, 100);

            // The first object is passed only so that a refused-lock alarm can name it. Collection
            // above runs before this lock is taken.
            lock = lockBackupRepositoryForMigration(federatedRepositoryMember, migrationInfos.get(0).getBackupObject());

            // The three entities are passed through gr.reattach again once the lock is held, and
            // the reattached references are the ones used for the rest of run; backupObject stays
            // null when it was null.
            federatedRepository = gr.reattach(federatedRepository);
            federatedRepositoryMember = gr.reattach(federatedRepositoryMember);
            backupObject = backupObject == null ? null : gr.reattach(backupObject);

            operation = new MigrateRepositoryOperation(Lang.get("services.backup.federated.operation.migration.member", federatedRepository.getName(), federatedRepositoryMember.getName()), pl);
            // Registered under the member's inventory id, which is the key stop() passes to
            // getUnique to find this run.
            operationService.registerUnique(InventoryTypeService.toVid(federatedRepositoryMember), operation);

            // The member stays MIGRATING only around startMigration: the next step resets it on
            // return and the catch block resets it on any throwable.
            repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(federatedRepositoryMember, StateInfo.STATUS.MIGRATING));

            // Per-object stops and failures come back as a response; exceptions from here come
            // from the transporter-load checks (BM007, BM008) or unexpected errors, wrapped by
            // startMigration.
            RunRepositoryMigrationResponse response = startMigration(pl, federatedRepository, federatedRepositoryMember, migrationInfos);

            repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(federatedRepositoryMember, StateInfo.STATUS.NONE));

            // The response is turned into a finished, stopped or failed event carrying the
            // registered operation's duration.
            handleMigrationResponse(response, federatedRepository, federatedRepositoryMember, backupObject, operation, processUuid);

            // The refresh happens only after a response was handled, never after an exception, and
            // it logs its own errors.
            doAfterRunMigrate(federatedRepository);

        } catch (Throwable t) {
            // The root cause is what gets wrapped, so callers see, for example, the
            // BackupRepositoryMigrationException from an empty collection instead of an outer
            // wrapper.
            Throwable t1 = Utils.getRootCause(t);
            try {
                // Kept in its own try so a failing status reset does not replace the original
                // error. The reset runs even when the failure came before the status was ever set
                // to MIGRATING.
                repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(federatedRepositoryMember, StateInfo.STATUS.NONE));
            } catch (RepositoryServiceException e) {
                alerter.error(e);
            }
            // If the operation was registered, its own duration is used; if the run failed
            // earlier, for example on an empty collection or a refused lock, the seconds since
            // start are used, so a failure 12 s after start reports 12.
            int second = operation != null ? operation.getDurationSeconds() : Seconds.secondsBetween(start, DatetimeUtils.getCurrentDatetime()).getSeconds();
            alerter.eventInfo(EventConstants.SOURCE.BACKUP, new FederatedRepositoryMigrationFailedEvent(federatedRepositoryMember, processUuid, second));
            throw new BackupServiceException(t1);
        } finally {
            // Runs on success and on failure; lock is still null when the failure came before
            // locking, so unlock is skipped then.
            operationService.unregister(operation);
            if (lock != null) {
                lockService.unlock(lock);
            }
        }
    }

    /**
     * Success is checked first, then stop; any other result counts as failed. operation is never
     * null here because this is only called after it was registered.
     */
    private void handleMigrationResponse(RunRepositoryMigrationResponse response, BackupRepository federatedRepository, BackupRepository federatedRepositoryMember, BackupObject backupObject, Operation operation, String processUuid) {
        alerter.l7info("activity.backup.federated.repo.migration.finish", federatedRepositoryMember.getName(), federatedRepository.getName(), backupObject != null ? backupObject.getName() : "", response.getResult(), response.getReason());
        if (response.isSuccess()) {
            alerter.eventInfo(EventConstants.SOURCE.BACKUP, new FederatedRepositoryMigrationFinishedEvent(federatedRepositoryMember, processUuid, operation.getDurationSeconds()));
        } else if (response.isStopped()) {
            alerter.eventInfo(EventConstants.SOURCE.BACKUP, new FederatedRepositoryMigrationStoppedEvent(federatedRepositoryMember, processUuid, operation.getDurationSeconds()));
        } else {
            alerter.eventInfo(EventConstants.SOURCE.BACKUP, new FederatedRepositoryMigrationFailedEvent(federatedRepositoryMember, processUuid, operation.getDurationSeconds()));
        }
    }

    /**
     * Builds one BackupObjectMigrationInfo per backup object that has savepoints to move. An
     * object is skipped, with a log line, when it has no non-orphan savepoint on the member, when
     * any of its savepoints is flagged duplicated, or when a planned UUID already exists on
     * another repository. Each accepted savepoint then gets a share of a 10000-point progress
     * scale in proportion to its consumed size across all accepted objects. An empty result throws
     * BackupRepositoryMigrationException.
     */
    private List<BackupObjectMigrationInfo> collectMigrationBackupInfo(BackupRepository federatedRepository, BackupRepository repositoryMember, BackupObject backupObject) throws BackupObjectServiceException, BackupRepositoryMigrationException {
        List<BackupObjectMigrationInfo> migrationInfos = new ArrayList<>();
        alerter.l7info("activity.backup.federated.repo.migration.collect.backup.start", federatedRepository.getName(), repositoryMember.getName(), backupObject != null ? backupObject.getName() : "");
        List<BackupObject> backupObjects;
        if (backupObject != null) {
            backupObjects = new ArrayList<>();
            backupObjects.add(backupObject);
        } else {
            // Whole-member case: the candidates are all backup objects the service relates to this
            // member of the federated repository.
            backupObjects = backupObjectService.getBackupObjectRelatedToRepositoryMember(federatedRepository, repositoryMember);
        }

        long totalConsumed = 0L;

        for (BackupObject bo : backupObjects) {
            // Orphan savepoints have already been removed from this list.
            List<Savepoint> savepointList = getMigrationSavepointList(repositoryMember, bo);
            if (savepointList.isEmpty()) {
                alerter.l7info("activity.backup.federated.repo.migration.collect.backup.failed1", bo.getName());
                continue;
            }
            // One duplicated savepoint is enough to skip the whole object.
            if (savepointList.stream().anyMatch(sp -> sp.getCheckState().isDuplicatedSavepoint())) {
                alerter.l7info("activity.backup.federated.repo.migration.collect.backup.failed2", bo.getName());
                continue;
            }
            // Any planned UUID that is also held by a non-orphan savepoint on a repository other
            // than this member skips the whole object.
            if (isAlreadyContainMigratingSavepoint(repositoryMember, bo, savepointList)) {
                alerter.l7info("activity.backup.federated.repo.migration.collect.backup.failed3", bo.getName());
                continue;
            }

            // Only accepted objects add to the total, so skipped objects take no room on the
            // progress scale; a null consumed value counts as 0.
            totalConsumed += savepointList.stream().mapToLong(sp -> sp.getConsumed() != null ? sp.getConsumed() : 0L).sum();

            BackupObjectMigrationInfo migrationInfo = new BackupObjectMigrationInfo()
                    .setBackupRepository(repositoryMember)
                    .setBackupObject(bo)
                    .setSavepointList(savepointList);
            migrationInfos.add(migrationInfo);
            alerter.l7info("activity.backup.federated.repo.migration.collect.backup.result", bo.getName(), migrationInfo.toString());
        }

        for (BackupObjectMigrationInfo migrationInfo : migrationInfos) {
            Map<Long, Integer> savepointProgresses = new HashMap<>();
            for (Savepoint migrationSavepoint : migrationInfo.getSavepointList()) {
                long consumed = migrationSavepoint.getConsumed() != null ? migrationSavepoint.getConsumed() : 0L;
                // Example: totalConsumed 400 and consumed 100 give 100 / 400 * 10000 = 2500. The
                // cast truncates, so the shares can sum to a little under 10000: three savepoints
                // of size 1 each get 3333, for 9999 in total.
                int progress = (int) (consumed / (float) totalConsumed * 10000.0F);
                savepointProgresses.put(migrationSavepoint.getId(), progress);
            }
            migrationInfo.setSavepointProgresses(savepointProgresses);
        }

        // This check follows the share loop, which ran zero times when the list is empty; the
        // message names the federated repository.
        if (migrationInfos.isEmpty()) {
            throw new BackupRepositoryMigrationException(Lang.get("activity.backup.federated.repo.migration.failed.empty.backup.object", federatedRepository.getName()));
        }
        alerter.l7info("activity.backup.federated.repo.migration.collect.backup.finish", migrationInfos.size(), migrationInfos.toString());
        return migrationInfos;
    }

    /**
     * Migrates the objects in order, giving each a slice of the run's progress listener. It
     * returns the first stopped response or failed response that does not allow continuing;
     * otherwise it returns succeeded when every object succeeded and failed(false) when any did
     * not. Any throwable, including the BM007 and BM008 errors from manageTransporterLoad, is
     * wrapped in BackupRepositoryMigrationServiceException. The finally block releases what the
     * context holds and raises EventError365 for objects whose source savepoints were kept.
     */
    private RunRepositoryMigrationResponse startMigration(ProgressListener pl, BackupRepository federatedRepository, BackupRepository federatedRepositoryMember, List<BackupObjectMigrationInfo> migrationInfos) throws BackupRepositoryMigrationServiceException {
        RepositoryMigrationContext context = new RepositoryMigrationContext();
        boolean successForAllBackup = true;
        List<BackupObject> duplicatedBackupObjects = new ArrayList<>();
        try {
            int currentProgress = 0;

            // Source load is reserved, and target capacity is checked, before any object is
            // touched. A throw here means no object migrates, but the finally block still releases
            // whatever the context already holds.
            manageTransporterLoad(context, pl, federatedRepository, federatedRepositoryMember, migrationInfos.get(0).getBackupObject());

            for (BackupObjectMigrationInfo migrationInfo : migrationInfos) {
                BackupObject backupObject = migrationInfo.getBackupObject();
                // The sum of this object's savepoint shares is the width of its progress span.
                int totalBackupObjectProgress = migrationInfo.getSavepointProgresses().values().stream().mapToInt(p -> p).sum();
                int finishProgress = currentProgress + totalBackupObjectProgress;
                // A copy is needed because the lambda can only capture an effectively final local,
                // and currentProgress changes on every iteration.
                int finalCurrentProgress = currentProgress;
                ProgressWriter progressWriter = progress -> {
                    try {
                        // Example: span start 6000, width 4000, reported progress 8000 gives 2000
                        // / 4000 * 100 = 50, which is written as the object's percent. A
                        // setProgress error is only logged, so progress reporting cannot fail the
                        // migration.
                        int actualProgress = progress - finalCurrentProgress;
                        int percent = (int) (actualProgress / (float) totalBackupObjectProgress * 100);
                        backupObjectService.setProgress(backupObject, percent);
                    } catch (BackupObjectServiceException e) {
                        alerter.error(e);
                    }
                };
                // The child listener covers currentProgress to finishProgress. For shares of 6000
                // and then 4000, the two objects get spans 0 to 6000 and 6000 to 10000.
                ProgressListener backupObjectPl = pl.withSpan(currentProgress, finishProgress, progressWriter, true);
                currentProgress += totalBackupObjectProgress;
                // Never throws; an error inside comes back as a failed response carrying the
                // exception message as its reason.
                RunRepositoryMigrationResponse response = migrateBackupObject(context, backupObjectPl, federatedRepository, federatedRepositoryMember, migrationInfo);
                // handle savepoint
                boolean hasDuplicatedSavepoint = handleMigrateBackupObjectResponse(response, context, federatedRepositoryMember, backupObject, migrationInfo.getSavepointList());

                // True only when the object migrated successfully but the member still holds an
                // immutable savepoint for it, so its source savepoints were kept.
                if (hasDuplicatedSavepoint) {
                    duplicatedBackupObjects.add(backupObject);
                }

                // A stop, or a failure not flagged to continue, ends the loop and leaves the
                // remaining objects untouched; the finally block still runs. A failure that allows
                // continuing only clears successForAllBackup.
                if (response.isStopped() || (response.isFailed() && !response.isContinueToOtherBackups())) {
                    return response;
                }

                // Once false it stays false for the rest of the loop.
                if (successForAllBackup && !response.isSuccess()) {
                    successForAllBackup = false;
                }
            }
        } catch (Throwable t) {
            throw new BackupRepositoryMigrationServiceException(t);
        } finally {
            // Runs on normal end, early return and exception alike. Each resource held in the
            // context is released once, because the method nulls each reference after releasing
            // it.
            removeLockingAndTransporterLoad(context);
            if (!duplicatedBackupObjects.isEmpty()) {
                alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError365(federatedRepository, duplicatedBackupObjects));
            }
        }

        // Reached only when the loop went through every object without an early return.
        return successForAllBackup ? RunRepositoryMigrationResponse.succeeded() : RunRepositoryMigrationResponse.failed(false);
    }

    /**
     * Locks the object, checks that it is reachable on the member, registers a per-object
     * operation, marks the object MIGRATING and delegates to backupRepositoryMigrationService. It
     * never throws: any throwable from locking, the precondition check or the migration is logged
     * and turned into failed(false) with the exception message as the reason, so the caller's loop
     * decides whether to go on.
     */
    private RunRepositoryMigrationResponse migrateBackupObject(RepositoryMigrationContext context, ProgressListener pl, BackupRepository federatedRepository, BackupRepository federatedRepositoryMember, BackupObjectMigrationInfo migrationInfo) {

        LockContainer lock = null;
        Operation operation = null;
        boolean statusMigrating = false;
        BackupObject backupObject = migrationInfo.getBackupObject();
        // Works on the reattached entity from here on; migrationInfo keeps the reference it was
        // built with.
        backupObject = gr.reattach(backupObject);
        try {
            alerter.l7info("activity.backup.federated.repo.migration.bo.start", backupObject.getName(), federatedRepositoryMember.getName(), federatedRepository.getName(), migrationInfo.toString());

            lock = lockBackupObjectForMigration(federatedRepositoryMember, backupObject);
            checkPreconditionsForBackupObject(federatedRepository, federatedRepositoryMember, backupObject);

            // Checked after the lock and precondition check but before any status change, so a
            // stopped run returns stopped without touching this object's status.
            if (pl.isStopped()) {
                return RunRepositoryMigrationResponse.stopped();
            }

            operation = new MigrateBackupObjectOperation(Lang.get("services.backup.federated.operation.bo.migration.member", backupObject.getName(), federatedRepository.getName(), federatedRepositoryMember.getName()), pl);
            // Registered under the object's own inventory id, separate from the member-level
            // operation that stop() looks up.
            operationService.registerUnique(InventoryTypeService.toVid(backupObject), operation);
            backupObjectService.updateBackupObjectStatus(backupObject, BackupObjectStateInfo.STATUS.MIGRATING);
            // Records that MIGRATING was set, so the catch block resets the status only for an
            // object whose status really changed.
            statusMigrating = true;

            // Clears the per-object state of the shared context before each object; the
            // migrated-savepoint list is cleared separately at the end of
            // handleMigrateBackupObjectResponse.
            context.resetStateForBackupObject();
            RunRepositoryMigrationResponse response = backupRepositoryMigrationService.runMigration(context, pl, federatedRepository, federatedRepositoryMember, migrationInfo);
            // The status goes back to NONE whenever runMigration returns, whatever its result.
            backupObjectService.updateBackupObjectStatus(backupObject, BackupObjectStateInfo.STATUS.NONE);

            return response;
        } catch (Throwable t) {
            alerter.l7info("activity.backup.federated.repo.migration.bo.failed", backupObject.getName(), t.getMessage());
            if (statusMigrating) {
                try {
                    // A nested try, so a failing reset does not stop the failed response from
                    // being returned.
                    backupObjectService.updateBackupObjectStatus(backupObject, BackupObjectStateInfo.STATUS.NONE);
                } catch (Throwable e) {
                    alerter.error(e);
                }
            }
            return RunRepositoryMigrationResponse.failed(false).setReason(t.getMessage());
        } finally {
            // Runs after either return; operation is still null when the object stopped or failed
            // before registration.
            operationService.unregister(operation);
            if (lock != null) {
                lockService.unlock(lock);
            }
        }
    }

    /**
     * The only pre-run step is the volatile savepoint cleanup for the member, and it cannot throw
     * because the cleanup logs its own errors.
     */
    private void doBeforeRunMigrate(BackupRepository federatedRepositoryMember) {
        cleanupSavepointBeforeRunMigrateForBackupObject(federatedRepositoryMember);
    }

    /**
     * Starts an asynchronous full discovery of the federated repository; any error is logged only.
     */
    private void doAfterRunMigrate(BackupRepository federatedRepository) {
        refreshRepository(federatedRepository);
    }

    /**
     * Removes savepoints that are registered as OBSOLETE volatile objects, still exist, sit on
     * this member, and are either migrate-pending or orphaned. Matches are grouped by backup
     * object id, each group is removed in one request, and a removal report is sent for each UUID
     * the response confirms. Every error is logged, so the cleanup never aborts the run.
     */
    private void cleanupSavepointBeforeRunMigrateForBackupObject(BackupRepository federatedRepositoryMember) {
        try {
            alerter.l7info("activity.backup.federated.repo.migration.cleanup.savepoint", federatedRepositoryMember.getName());
            // A null or empty result means nothing to clean, and the success line is logged with a
            // count of 0.
            List<VolatileObject> voList = volatileObjectService.getVolatileObjects(CommonConstants.HvType.NONE, ResourceConstants.TYPE.SAVEPOINT, null);
            if (voList == null || voList.isEmpty()) {
                alerter.l7info("activity.backup.federated.repo.migration.cleanup.savepoint.success", federatedRepositoryMember.getName(), 0);
                return;
            }
            Map<Long, List<Savepoint>> volatileBackupMap = new HashMap<>();

            for (VolatileObject vo : voList) {
                // Volatile entries in any state other than OBSOLETE are ignored.
                if (!VolatileObject.STATE.OBSOLETE.equals(vo.getState())) {
                    continue;
                }
                // The volatile object id is parsed as the savepoint id; a non-numeric id makes
                // Long.valueOf throw, which the outer catch logs and which ends the whole cleanup.
                Savepoint savepoint = gr.get(Savepoint.class, Long.valueOf(vo.getObjectId()));
                if (savepoint != null && savepoint.getActualRepositoryId().equals(federatedRepositoryMember.getId())
                        && (savepoint.getCheckState().isMigratingPendingSavepoint() || savepoint.getCheckState().isOrphanSavepoint())) {
                    // getBackupObjectSavepointId is the grouping key and is later loaded as a
                    // BackupObject id.
                    Long backupId = savepoint.getBackupObjectSavepointId();
                    if (!volatileBackupMap.containsKey(backupId)) {
                        volatileBackupMap.put(backupId, new ArrayList<>());
                    }
                    volatileBackupMap.get(backupId).add(savepoint);
                }
            }

            if (volatileBackupMap.isEmpty()) {
                alerter.l7info("activity.backup.federated.repo.migration.cleanup.savepoint.success", federatedRepositoryMember.getName(), 0);
                return;
            }

            int totalSavepointRemoved = 0;

            // Example: three matching savepoints on two backup objects produce two remove
            // requests.
            for (Map.Entry<Long, List<Savepoint>> entry : volatileBackupMap.entrySet()) {
                Long backupId = entry.getKey();
                BackupObject backupObject = gr.get(BackupObject.class, backupId);
                List<Savepoint> volatileSavepointList = entry.getValue();
                RemoveSavepointsResponse removeSavepointsResponse = null;
                try {
                    // A failed removal leaves the response null, so that group counts as not
                    // removed and its volatile entries stay for a later cleanup.
                    removeSavepointsResponse = removeSavepointList(backupObject, volatileSavepointList);
                } catch (Throwable t) {
                    alerter.error(t);
                }

                if (removeSavepointsResponse != null) {
                    // Only UUIDs the response confirms are counted.
                    totalSavepointRemoved += removeSavepointsResponse.getRemovedUuids().size();
                }

                for (Savepoint removedSp : volatileSavepointList) {
                    // A removal report is sent only for a confirmed UUID, and each report failure
                    // is logged on its own without stopping the others.
                    if (removeSavepointsResponse != null && removeSavepointsResponse.getRemovedUuids().contains(removedSp.getUuid())) {
                        try {
                            ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest()
                                    .setHvType(CommonConstants.HvType.NONE)
                                    .setIntegrationObjectType(DefaultVolatileObjectServiceIntegration.OBJECT_TYPE.SAVEPOINT.toString())
                                    .setObjectType(ResourceConstants.TYPE.SAVEPOINT)
                                    .setObjectIdentifier(removedSp.getId().toString())
                                    .setParentIdentifier(removedSp.getActualRepositoryId().toString());
                            volatileObjectService.reportRemoval(removeRequest);
                        } catch (VolatileObjectServiceException e) {
                            alerter.error(e);
                        }
                    }
                }
            }

            alerter.l7info("activity.backup.federated.repo.migration.cleanup.savepoint.success", federatedRepositoryMember.getName(), totalSavepointRemoved);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Acts on one object's response. orPhanSavepointList is the object's source savepoint list. On
     * success it finalizes the migrated copies, marks every source savepoint ORPHANED, then
     * removes the sources unless the member still holds an immutable savepoint for the object. On
     * any other result it removes the copies created so far. It returns true only when the sources
     * were kept, and the whole body sits in a catch-all, so it never throws.
     */
    private boolean handleMigrateBackupObjectResponse(RunRepositoryMigrationResponse response, RepositoryMigrationContext context, BackupRepository federatedRepositoryMember, BackupObject backupObject, List<Savepoint> orPhanSavepointList) {
        boolean hasDuplicatedSavepoint = false;
        try {
            boolean isSupportImmutable = federatedRepositoryMember.isImmutableObjectLockSupported();
            // The member's time is fetched once per object, and only when the member supports
            // immutable object lock.
            DateTime federatedRepositoryMemberTime = isSupportImmutable ? backupRepositoryService.getRepositoryTime(federatedRepositoryMember) : null;
            alerter.l7info("activity.backup.federated.repo.migration.bo.finish", backupObject.getName(), response.getResult(), response.getReason(), context.toString(), orPhanSavepointList.stream().map(Savepoint::getUuid).collect(Collectors.joining(", ")));
            if (response.isSuccess()) {
                // clear the migration marker on migrated savepoints
                for (Savepoint migratedSp : context.getMigratedSavepoint()) {
                    // Only copies still in MIGRATE_PENDING are finalized; other entries in the
                    // list are left as they are.
                    if (Savepoint.CHECK_STATE.MIGRATE_PENDING.equals(migratedSp.getCheckState())) {
                        migratedSp.setCheckState(Savepoint.CHECK_STATE.NEUTRAL);
                        gr.save(migratedSp);

                        // The original is found by equal UUID in the source list; when none
                        // matches, the job info and immutability steps are skipped for that copy.
                        Savepoint originalSavepoint = orPhanSavepointList.stream().filter(sp -> sp.getUuid().equals(migratedSp.getUuid())).findAny().orElse(null);
                        if (originalSavepoint != null) {
                            jobService.updateJobObjectInfoByChangeSavepointToFederatedRepository(backupObject, originalSavepoint, migratedSp);
                            // Immutability is carried over only when the member supports object
                            // lock and savepointService judges the original still immutable at the
                            // member's time. The original's expiry is used; a null expiry makes
                            // setImmutableSavepoint return without change.
                            if (isSupportImmutable && savepointService.isImmutableSavepoint(originalSavepoint,federatedRepositoryMemberTime)){
                                setImmutableSavepoint(backupObject,migratedSp,originalSavepoint.getImmutableExpired());
                            }
                        }

                        // Errors are logged inside, so a failing metadata edit does not stop the
                        // volatile report that follows.
                        clearMigrationStateInSavepointMetadata(migratedSp);

                        try {
                            // The finalized copy is reported as removed from volatile-object
                            // tracking.
                            ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest()
                                    .setHvType(CommonConstants.HvType.NONE)
                                    .setIntegrationObjectType(DefaultVolatileObjectServiceIntegration.OBJECT_TYPE.SAVEPOINT.toString())
                                    .setObjectType(ResourceConstants.TYPE.SAVEPOINT)
                                    .setObjectIdentifier(migratedSp.getId().toString())
                                    .setParentIdentifier(migratedSp.getActualRepositoryId().toString());
                            volatileObjectService.reportRemoval(removeRequest);
                        } catch (VolatileObjectServiceException e) {
                            alerter.error(e);
                        }
                    }
                }

                // handle portable or remove-able original savepoint
                for (Savepoint orPhanSavepoint : orPhanSavepointList) {
                    // Every source savepoint is marked ORPHANED before any removal attempt,
                    // whether or not it is removed later; a null reattach result is skipped.
                    orPhanSavepoint = gr.reattach(orPhanSavepoint);
                    if (orPhanSavepoint != null) {
                        orPhanSavepoint.setCheckState(Savepoint.CHECK_STATE.ORPHANED);
                        gr.save(orPhanSavepoint);
                    }
                }

                // Keeping the sources returns true, which puts this object into the EventError365
                // alarm in startMigration.
                if (backupObjectService.hasImmutableSavepointInFederatedRepositoryMember(backupObject, federatedRepositoryMember, false)){
                    alerter.l7info("activity.backup.federated.repo.migration.bo.keep.orphan.savepoint", backupObject.getName());
                    hasDuplicatedSavepoint = true;
                } else {
                    alerter.l7info("activity.backup.federated.repo.migration.bo.remove.orphan.savepoint", backupObject.getName());
                    RemoveSavepointsResponse removeSavepointsResponse = null;
                    try {
                        // A removal failure is logged and leaves the response null, so every
                        // source savepoint is then treated as not removed.
                        removeSavepointsResponse = removeSavepointList(backupObject, orPhanSavepointList);
                    } catch (Throwable t) {
                        alerter.l7error("activity.backup.federated.repo.migration.bo.remove.orphan.failed", backupObject.getName(), t.getMessage());
                    }
                    for (Savepoint orPhanSavepoint : orPhanSavepointList) {
                        // Each source savepoint not confirmed removed is registered as a volatile
                        // object with setObsoleteImmediately(true). The cleanup at the start of a
                        // run looks for OBSOLETE volatile savepoints on the member whose check
                        // state is orphan.
                        if (removeSavepointsResponse == null || !removeSavepointsResponse.getRemovedUuids().contains(orPhanSavepoint.getUuid())) {
                            orPhanSavepoint = gr.reattach(orPhanSavepoint);
                            if (orPhanSavepoint != null) {
                                try {
                                    ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest()
                                            .setHvType(CommonConstants.HvType.NONE)
                                            .setIntegrationObjectType(DefaultVolatileObjectServiceIntegration.OBJECT_TYPE.SAVEPOINT.toString())
                                            .setObjectType(ResourceConstants.TYPE.SAVEPOINT)
                                            .setObjectIdentifier(orPhanSavepoint.getId().toString())
                                            .setParentIdentifier(orPhanSavepoint.getActualRepositoryId().toString())
                                            .setObjectName(orPhanSavepoint.getName())
                                            .setObsoleteImmediately(true);
                                    volatileObjectService.create(createRequest);
                                } catch (VolatileObjectServiceException e) {
                                    alerter.error(e);
                                }
                            }
                        }
                    }
                }
            } else {
                // Non-success path, taken for both failed and stopped responses.
                alerter.l7info("activity.backup.federated.repo.migration.bo.remove.depending.savepoint", backupObject.getName(), context.getMigratedSavepoint() != null ? context.getMigratedSavepoint().stream().map(Savepoint::getUuid).collect(Collectors.joining(", ")) : "");
                // remove failed savepoint
                if (context.getMigratedSavepoint() != null && context.getMigratedSavepoint().size() > 0) {
                    // A null migrated-savepoint list, or an empty one, skips removal entirely.
                    RemoveSavepointsResponse removeSavepointsResponse = null;
                    try {
                        removeSavepointsResponse = removeSavepointList(backupObject, context.getMigratedSavepoint());
                    } catch (Throwable t) {
                        alerter.l7error("activity.backup.federated.repo.migration.bo.remove.depending.failed", backupObject.getName(), t.getMessage());
                    }
                    // Copies not confirmed removed are collected here and marked obsolete in one
                    // request, instead of one request per copy.
                    List<ReportObjectCreatedRequest> reportObjectCreatedRequestList = new ArrayList<>();
                    for (Savepoint removedSp : context.getMigratedSavepoint()) {
                        // Example: three copies with two confirmed give two removal reports and
                        // one entry in the obsolete batch; a null response sends all three to the
                        // batch.
                        if (removeSavepointsResponse != null && removeSavepointsResponse.getRemovedUuids().contains(removedSp.getUuid())) {
                            try {
                                ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest()
                                        .setHvType(CommonConstants.HvType.NONE)
                                        .setIntegrationObjectType(DefaultVolatileObjectServiceIntegration.OBJECT_TYPE.SAVEPOINT.toString())
                                        .setObjectType(ResourceConstants.TYPE.SAVEPOINT)
                                        .setObjectIdentifier(removedSp.getId().toString())
                                        .setParentIdentifier(removedSp.getActualRepositoryId().toString());
                                volatileObjectService.reportRemoval(removeRequest);
                            } catch (VolatileObjectServiceException e) {
                                alerter.error(e);
                            }
                        } else {
                            // savepoints that were not removed get marked obsolete
                            ReportObjectCreatedRequest reportRequest = new ReportObjectCreatedRequest()
                                    .setHvType(CommonConstants.HvType.NONE)
                                    .setIntegrationObjectType(DefaultVolatileObjectServiceIntegration.OBJECT_TYPE.SAVEPOINT.toString())
                                    .setObjectType(ResourceConstants.TYPE.SAVEPOINT)
                                    .setObjectIdentifier(removedSp.getId().toString())
                                    .setParentIdentifier(removedSp.getActualRepositoryId().toString());
                            reportObjectCreatedRequestList.add(reportRequest);
                        }
                    }

                    // The batch request is skipped when every copy was confirmed removed.
                    if (!reportObjectCreatedRequestList.isEmpty()) {
                        try {
                            MarkObsoleteRequest obsoleteRequest = new MarkObsoleteRequest().setObjects(reportObjectCreatedRequestList);
                            volatileObjectService.markObsolete(obsoleteRequest);
                        } catch (VolatileObjectServiceException e) {
                            alerter.error(e);
                        }
                    }
                }
            }
            // Cleared so that the next object's handling sees only its own copies; an earlier
            // throw inside the body skips this line.
            context.cleanMigratedSavepoint();
        } catch (Throwable t) {
            alerter.error(t);
        }
        // Also returned after a caught error; it is false unless the keep branch was reached.
        return hasDuplicatedSavepoint;
    }

    /**
     * Removes the given savepoints with the VOLATILE_OBJECT remove action. Any Throwable is
     * wrapped in JobRunnerException; every caller catches it and treats the removal as having
     * removed nothing.
     */
    private RemoveSavepointsResponse removeSavepointList(BackupObject backupObject, List<Savepoint> savepointListToRemove) throws JobRunnerException {
        try {
            RemoveSavepointsRequest removeRequest = new RemoveSavepointsRequest(BackupObject.REMOVE_ACTION.VOLATILE_OBJECT)
                    .setBo(backupObject)
                    .setSpList(savepointListToRemove);
            return backupService.removeBackupObjectSavepoints(removeRequest);
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
    }

    /**
     * Returns the object's savepoints on the member without orphans; removeIf changes the list the
     * service returned.
     */
    private List<Savepoint> getMigrationSavepointList(BackupRepository federatedMember, BackupObject backupObject) throws BackupObjectServiceException {
        List<Savepoint> savepointList = backupObjectService.getSavepointOfTheFederatedRepositoryMember(backupObject, federatedMember.getId());
        // exclude orphan savepoints
        savepointList.removeIf(sp -> sp.getCheckState().isOrphanSavepoint());
        return savepointList;
    }

    /**
     * True when a planned UUID also belongs to a non-orphan savepoint on another repository.
     * Example: planned A and B, with A on this member and B on another repository, gives true; if
     * that B were orphaned, the result is false.
     */
    private boolean isAlreadyContainMigratingSavepoint(BackupRepository federatedMember, BackupObject backupObject, List<Savepoint> migrateSavepointList) throws BackupObjectServiceException {
        List<String> planedMigrateSavepointUuidList = migrateSavepointList.stream().map(Savepoint::getUuid).collect(Collectors.toList());
        List<Savepoint> savepointListOfOtherMember = backupObjectService.getSavepoints(backupObject);
        savepointListOfOtherMember.removeIf(sp -> sp.getCheckState().isOrphanSavepoint() || sp.getActualRepositoryId().equals(federatedMember.getId()) || !planedMigrateSavepointUuidList.contains(sp.getUuid()));
        return !savepointListOfOtherMember.isEmpty();
    }

    /**
     * Full discovery with a full fallback, run asynchronously, skipped if its lock cannot be
     * taken, and marked as user-initiated.
     */
    private void refreshRepository(BackupRepository backupRepository) {
        try {
            DiscoverBackupRepositoryRequest discoveryRequest = new DiscoverBackupRepositoryRequest()
                    .setBr(backupRepository)
                    .setDiscoveryType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL)
                    .setDiscoveryFallbackType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL);
            discoveryRequest.setAsync(true)
                    .setSkipOnLockFail(true)
                    .setInitiator(AbstractRequest.INITIATOR.USER);
            backupService.discover(discoveryRequest);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Looks up the operation registered under the given repository's inventory id. With nothing
     * registered it does nothing. Any other operation type is refused, and the listener is stopped
     * only if it is not already stopped. Every throwable, its own refusal included, is logged and
     * wrapped in BackupRepositoryMigrationServiceException.
     */
    public void stop(StopMigrateFederatedRepositoryRequest request) throws BackupRepositoryMigrationServiceException {
        BackupRepository repository = request.getBackupRepository();
        try {
            alerter.l7info("activity.backup.federated.repo.migration.stop.starting");

            Operation operation = operationService.getUnique(InventoryTypeService.toVid(repository));

            if (operation != null) {
                if (!(operation instanceof MigrateRepositoryOperation)) {
                    throw new BackupRepositoryMigrationServiceException(Lang.get("activity.backup.federated.repo.migration.stop.impossible"));
                }
                if (!operation.getProgressListener().isStopped()) {
                    operation.getProgressListener().stop();
                }
                alerter.l7info("activity.backup.federated.repo.migration.stop.success");
            }


        } catch (Throwable t) {
            alerter.l7error("selfbackup.stop.backup.system.failed", Utils.getDescription(t));
            throw new BackupRepositoryMigrationServiceException(t);
        }
    }

    /**
     * Locks the member repository with the member-migration reason. When not all locks are
     * granted, it raises BackupMigrationError9 naming the blocking activity and throws its
     * description. The third argument is true here and false in lockBackupObjectForMigration, the
     * only difference between the two alarms.
     */
    private LockContainer lockBackupRepositoryForMigration(BackupRepository frm, BackupObject backupObject) throws BackupServiceException {
        LockContainer lock = lock(frm, toLockOwner(Lang.get("services.backup.repo.lock.migrate")), true, true, LockingConstants.LOCK_REASON.MIGRATE_FEDERATED_REPOSITORY_MEMBER);
        if (!lock.areAllGranted()) {
            String activity = LockUtils.getBlockingActivity(lock, gr);
            BackupMigrationError9 alarm = new BackupMigrationError9(frm, backupObject, true, activity);
            alerter.alarmError(EventConstants.SOURCE.BACKUP, alarm);
            throw new BackupRepositoryMigrationException(alarm.getDescription());
        }
        return lock;
    }

    /**
     * Same pattern as the member lock, applied to the backup object with the object-migration lock
     * reason and the flag set to false.
     */
    private LockContainer lockBackupObjectForMigration(BackupRepository frm, BackupObject backupObject) throws BackupServiceException {
        LockContainer lock = lock(backupObject, toLockOwner(Lang.get("services.backup.repo.lock.bo.migrate")), true, true, LockingConstants.LOCK_REASON.MIGRATE_FEDERATED_REPOSITORY_BACKUP_OBJECT);
        if (!lock.areAllGranted()) {
            String activity = LockUtils.getBlockingActivity(lock, gr);
            BackupMigrationError9 alarm = new BackupMigrationError9(frm, backupObject, false, activity);
            alerter.alarmError(EventConstants.SOURCE.BACKUP, alarm);
            throw new BackupRepositoryMigrationException(alarm.getDescription());
        }
        return lock;
    }

    /**
     * Asks discovery for the object on the member inside gr.read and maps the result to a
     * migration error code. Any code raises the matching alarm and throws its description, which
     * migrateBackupObject turns into a failed response.
     */
    private void checkPreconditionsForBackupObject(BackupRepository fr, BackupRepository frm, BackupObject bo) throws Exception {
        gr.read(() -> {
            alerter.l7info("activity.backup.federated.repo.migration.check.condition", fr.getName(), frm.getName(), bo.getName());
            BackupObject backupObject = gr.reattach(bo);
            Pair<RepositoryCallResponse, Boolean> response = backupDiscoveryService.getBackupObject(frm, backupObject);
            RepositoryCallResponse repoResponse = response.getOne();
            boolean isNotFound = response.getTwo();

            RunRepositoryMigrationResponse.ERROR_TYPE errorType = null;

            // A not-found result takes precedence over the repository result.
            if (isNotFound) {
                errorType = RunRepositoryMigrationResponse.ERROR_TYPE.BM002;
            } else if (!repoResponse.isOneOf(REPOSITORY_RESULT.OK)) {
                switch (repoResponse.getResult()) {
                    case TRANSPORTER_UNAVAILABLE:
                        errorType = RunRepositoryMigrationResponse.ERROR_TYPE.BM006;
                        break;
                    case PATH_NOT_EXIST:
                        errorType = RunRepositoryMigrationResponse.ERROR_TYPE.BM005;
                        break;
                    // PATH_INSUFFICIENT_PERMISSION leaves errorType null, so that result lets the
                    // check pass.
                    case PATH_INSUFFICIENT_PERMISSION:
                        break;
                    case SHARE_UNREACHABLE:
                        errorType = RunRepositoryMigrationResponse.ERROR_TYPE.BM003;
                        break;
                    default:
                        errorType = RunRepositoryMigrationResponse.ERROR_TYPE.BM001;
                        break;
                }
            }

            alerter.l7info("activity.backup.federated.repo.migration.check.condition.success", fr.getName(), frm.getName(), backupObject.getName(), errorType);

            if (errorType != null) {
                AbstractEvent event = null;
                switch (errorType) {
                    case BM001:
                        event = new BackupMigrationError1(frm, bo);
                        break;
                    case BM002:
                        event = new BackupMigrationError2(frm, bo);
                        break;
                    case BM003:
                        event = new BackupMigrationError3(frm, bo);
                        break;
                    case BM005:
                        event = new BackupMigrationError5(frm, bo);
                        break;
                    case BM006:
                        event = new BackupMigrationError6(frm, bo);
                        break;
                    case BM007:
                        event = new BackupMigrationError7(frm, bo);
                        break;
                    case BM008:
                        event = new BackupMigrationError8(frm, bo);
                        break;
                    default:
                        break;
                }
                alerter.alarmError(EventConstants.SOURCE.BACKUP, event);
                throw new BackupRepositoryMigrationException(event.getDescription());
            }
        });
    }

    /**
     * Makes sure the migration can get transporter capacity before any object starts. Source load
     * is assigned on the member's transporter and stored in the context for later release; if that
     * fails, BM007 is raised. The target side only checks capacity: BM008 is raised when every
     * eligible other member lacks free load.
     */
    private void manageTransporterLoad(RepositoryMigrationContext context, ProgressListener pl, BackupRepository federatedRepository,
                                       BackupRepository federatedRepositoryMember, BackupObject firstBackupObject) throws BackupRepositoryMigrationServiceException, BackupServiceException {
        // check source transporter
        boolean isValidLoadOnSourceTransporter = false;
        // Capacity is checked on the member's desired transporter host, while the load itself is
        // assigned on its current host.
        if (hasTransporterLoadAvailable(federatedRepositoryMember)) {
            AssignTransporterLoadResponse sourceTransporterLoadResponse = assignTransporterLoad(pl, federatedRepositoryMember);
            if (sourceTransporterLoadResponse.getResult() == AssignTransporterLoadResponse.RESULT.SATISFIED) {
                isValidLoadOnSourceTransporter = true;
                context.setSourceTransporterLoadResponse(sourceTransporterLoadResponse);
            } else {
                // Assignment can be answered with a result other than SATISFIED; that case leads
                // to BM007, like missing capacity.
                alerter.l7error("activity.backup.federated.repo.migration.failed.cannot.assign.transporter.load", federatedRepositoryMember.getTransporterHost().getName(), federatedRepository.getName());
            }
        } else {
            alerter.l7error("activity.backup.federated.repo.migration.failed.source.transporter.load", federatedRepository.getName());
        }
        // fail when no load could be assigned on the source transporter - BM007
        if (!isValidLoadOnSourceTransporter) {
            BackupMigrationError7 alarm = new BackupMigrationError7(federatedRepositoryMember, firstBackupObject);
            alerter.alarmError(EventConstants.SOURCE.BACKUP, alarm);
            throw new BackupRepositoryMigrationServiceException(alarm.getDescription());
        }
        // check target transporter
        boolean isAllMemberExceedTransporterLoad = false;
        // Target side: each other member is a candidate; only capacity is checked here, and
        // nothing is reserved.
        List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(federatedRepository);
        for (BackupRepository member : repositoryMembers) {
            // skip inaccessible and locked members and the source member itself
            if (!member.isAccessible() || member.isFederatedRepositoryMemberLocked() || member.getId().equals(federatedRepositoryMember.getId())) {
                continue;
            }
            // skip members sharing the source transporter
            if (member.getTransporterHost().getId().equals(federatedRepositoryMember.getTransporterHost().getId())) {
                continue;
            }
            // if all member exceed capacity load -> BM008
            if (hasTransporterLoadAvailable(member)) {
                isAllMemberExceedTransporterLoad = false;
                break;
            } else {
                isAllMemberExceedTransporterLoad = true;
            }
        }
        // fail when there is no target member have transporter load - BM008
        if (isAllMemberExceedTransporterLoad) {
            alerter.l7error("activity.backup.federated.repo.migration.failed.full.target.transporter.load", federatedRepository.getName());
            BackupMigrationError8 alarm = new BackupMigrationError8(federatedRepositoryMember, firstBackupObject);
            alerter.alarmError(EventConstants.SOURCE.BACKUP, alarm);
            throw new BackupRepositoryMigrationServiceException(alarm.getDescription());
        }
    }

    /**
     * Compares the host's summed load with its load factor; a missing summary counts as load 0 and
     * a null load factor as capacity 0. Example: load 3 with factor 5 gives true, and 5 with 5
     * gives false.
     */
    private boolean hasTransporterLoadAvailable(BackupRepository br) {
        TransporterHost th = br.getTransporterHostDesired();
        TransporterLoad transporterLoad = transporterLoadManagerService.getSummary(th);
        long totalLoaded = transporterLoad != null ? transporterLoad.getTotalLoad() : 0L;
        long capacityLoad = th.getLoadFactor() != null ? th.getLoadFactor() : 0L;
        return totalLoaded < capacityLoad;
    }

    /**
     * Releases the target lock and both transporter loads held in the context, and nulls each one
     * so a second call releases nothing.
     */
    private void removeLockingAndTransporterLoad(RepositoryMigrationContext context) {
        if (context.getTargetRepositoryLock() != null) {
            lockService.unlock(context.getTargetRepositoryLock());
            context.setTargetRepositoryLock(null);
        }
        if (context.getSourceTransporterLoadResponse() != null) {
            transporterService.removeTransporterLoad(new RemoveTransporterLoadRequest(context.getSourceTransporterLoadResponse().getRequestId()));
            context.setSourceTransporterLoadResponse(null);
        }
        if (context.getTargetTransporterLoadResponse() != null) {
            transporterService.removeTransporterLoad(new RemoveTransporterLoadRequest(context.getTargetTransporterLoadResponse().getRequestId()));
            context.setTargetTransporterLoadResponse(null);
        }
    }

    /**
     * Requests one GENERIC_TASK unit on the member's transporter host. The stop listener answers
     * isStopped from pl, so a stop requested through stop() is also seen by the load assignment.
     */
    private AssignTransporterLoadResponse assignTransporterLoad(ProgressListener pl, BackupRepository br) {
        StopListener transportLoadStopListener = new DefaultStopListener() {
            @Override
            public boolean isStopped() {
                return pl.isStopped();
            }
        };

        TransporterHost transporterHost = gr.reattach(br.getTransporterHost());
        Map<Long, LoadDetailsRequestHolder> mapLoad = new HashMap<>();
        mapLoad.put(transporterHost.getId(), new LoadDetailsRequestHolder(CollectionUtils.map(TransporterHost.LOAD_TYPE.GENERIC_TASK, 1)));
        AssignTransporterNonJobLoadRequest loadRequest = new AssignTransporterNonJobLoadRequest(mapLoad,
                3600,
                transportLoadStopListener,
                new RequestDescription(Lang.get("services.backup.federated.operation.transporter.load.source.title", br.getName()), br.getId()), false);
        return transporterService.assignTransporterNonJobLoad(loadRequest);
    }

    /**
     * Rewrites the savepoint metadata, keeping its expiration date, stores the new bytes, and
     * mirrors them as UTF-8 text on the entity so the in-memory metadata matches what was stored.
     * Errors are logged only.
     */
    private void clearMigrationStateInSavepointMetadata(Savepoint savepoint) {
        try {
            EditSavepointMetadataRequest request = new EditSavepointMetadataRequest(savepoint).setExpired(savepoint.getExpirationDate()).setMigratedByFederatedRepositoryUuid("");
            byte[] savepointMetadata = savepointService.editSavepointMetadata(request);
            savepointService.updateSavepointMetadata(savepoint, savepointMetadata);
            savepoint.setMetadata(new String(savepointMetadata, StandardCharsets.UTF_8));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Applies the source savepoint's immutable expiry to the migrated copy through backupService;
     * a null date does nothing, and any exception is logged without failing the object's handling.
     */
    private void setImmutableSavepoint(BackupObject backupObject, Savepoint savepoint, DateTime sourceSavepointImmutableDate){
        try {
            if (sourceSavepointImmutableDate == null){
                return;
            }
            SetImmutableSavepointRequest setImmutableSavepointRequest = new SetImmutableSavepointRequest(backupObject,savepoint,sourceSavepointImmutableDate,0);
            backupService.setImmutableSavepointObject(setImmutableSavepointRequest);
        }
        catch (Exception ex){
            alerter.error(ex);
        }
    }
}
