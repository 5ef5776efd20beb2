/*
 * Verifies a backup object against its repository, and lets a running verification be stopped. run
 * takes an exclusive lock on the object's repository, then doStartVerification registers an
 * operation under the object's vid, sets the VERIFY_BACKUP status, calls the discovery service and
 * raises a stopped or finished event. stop finds that registered operation by the same vid and
 * stops its progress listener. The running verification sees the stop before the call through
 * pl.isStopped, or afterwards as a CALL_STOPPED result. When run fails after it has been granted
 * the lock, it resets the status, raises a failure alarm unless the cause is locking or a busy
 * repository, and rethrows; unregistering and unlocking happen in finally blocks.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.backup.core.call.ResumeBackupObjectVerificationRequest;
import com.company.product.services.backup.core.call.StartBackupObjectVerificationRequest;
import com.company.product.services.backup.core.call.StopBackupObjectVerificationRequest;
import com.company.product.services.backup.core.event.BackupObjectVerificationFailedAlarm;
import com.company.product.services.backup.core.event.BackupObjectVerificationFinishedEvent;
import com.company.product.services.backup.core.event.BackupObjectVerificationStartedEvent;
import com.company.product.services.backup.core.event.BackupObjectVerificationStoppedEvent;
import com.company.product.services.backup.core.event.EventError180;
import com.company.product.services.backup.core.exception.BackupRepositoryBusyException;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.operations.BackupObjectVerificationOperation;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStateInfo;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.RepositoryCorruptedInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

@Component("RunBackupObjectVerificationOperation")
public class RunBackupObjectVerificationOperation extends AbstractRepositoryOperation {

    /**
     * Gets the dependent jobs of all filter types, strips the blocking list in place down to
     * RUNNING jobs, and allows the start only when none remain. For example, one running and one
     * finished blocking job give a response listing the running job and returning false. Any
     * failure, including one from the job service, is wrapped in BackupServiceException.
     */
    public OperationCheckResponse canStartBackupObjectVerification(BackupObject bo) throws BackupServiceException {
        try {
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(bo, Job.FILTER_TYPE.ALL));
            List<Job> blockingJobs = response.getBlockingJobs();
            blockingJobs.removeIf(job -> !com.company.product.services.job.management.core.model.Job.STATUS.RUNNING.equals(job.getStatus()));
            return new OperationCheckResponse(blockingJobs, null, blockingJobs.isEmpty());
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    public void run(StartBackupObjectVerificationRequest request) throws BackupServiceException {
        LockContainer lock = null;
        BackupObject bo = gr.reattach(request.getBo());
        boolean silent = request.isSilent();
        // The start time and process id are taken before anything can fail, so the failure alarm
        // can report the elapsed seconds and carry the same id as the start event.
        DateTime start = DatetimeUtils.getCurrentDatetime();
        String processUuid = UUID.randomUUID().toString();
        try {
            // resume is determined from request
            boolean resume = request instanceof ResumeBackupObjectVerificationRequest;
            alerter.l7info("services.backup.object.verification.start", request.getInitiator(), silent, resume);
            BackupRepository br = getBr(bo);
            // If lockExclusively throws, lock stays null, which tells the catch block that no lock
            // was ever held.
            lock = lockExclusively(br,
                                   toLockOwner(Lang.get("services.backup.repo.lock.bo.verification")),
                                   LockingConstants.LOCK_REASON.BACKUP_OBJECT_VERIFICATION);
            bo = gr.reattach(bo); // re-attach after getting the lock
            doStartVerification(bo, resume, silent, request.getInitiator(), request.getInitiatorUser(),
                                request.getPreferredErrorTarget(), processUuid);
        } catch (Throwable t) {
            // The root cause is needed because doStartVerification wraps every throwable,
            // including a DuplicateOperationException from registerUnique, in a
            // BackupServiceException.
            Throwable rootCause = Utils.getRootCause(t);
            final boolean cannotRegister = rootCause instanceof DuplicateOperationException;
            // A LockServiceException counts as a lock failure only while no lock was granted;
            // after a grant it is handled like any other error.
            final boolean cannotLock = (lock == null || lock.notGranted()) && rootCause instanceof LockServiceException;
            // registration or lock failures are skipped silently when the request asks for it
            if ((cannotRegister || cannotLock) && request.isSkipOnLockFail()) {
                return;
            }
            if (lock != null) {
                // we have a lock, but something went wrong
                if (!(rootCause instanceof DuplicateOperationException)) {
                    try {
                        backupObjectService.updateBackupObjectVerificationStatus(bo,
                                                                                 BackupObjectStateInfo.STATUS.NONE);
                    } catch (BackupObjectServiceException e) {
                        alerter.error(e);
                    }
                }
            }
            // The exception that doStartVerification throws for an unsuccessful repository result
            // is marked silent, so the failure alarm raised next becomes transient even for a
            // non-silent request.
            boolean keepSilence = silent || (rootCause instanceof BackupServiceException
                    && ((BackupServiceException)rootCause).isSilent());
            // The wrapped root cause is rethrown, not the outer throwable, so callers see the
            // original error directly beneath this BackupServiceException.
            createAlarm(request.isScheduleInitiator(), bo, rootCause, processUuid, start, keepSilence);
            throw new BackupServiceException(rootCause);
        } finally {
            // Runs on every exit, including the early return for skipped lock or registration
            // failures, where lock may still be null.
            lockService.unlock(lock);
        }
    }

    private void createAlarm(boolean scheduleInitiator, BackupObject bo,
                             Throwable t, String processUuid, DateTime start, boolean silent) {
        // Lock failures and a busy repository produce no failure alarm. The duration is the number
        // of whole seconds between run's start time and now.
        if (!(t instanceof LockServiceException || t instanceof BackupRepositoryBusyException)) {
            try {
                // create the alarm
                alerter.alarmError(EventConstants.SOURCE.BACKUP,
                                   new BackupObjectVerificationFailedAlarm(getBr(bo), bo,
                                                                           t, Seconds.secondsBetween(start, DatetimeUtils.getCurrentDatetime()).getSeconds(),
                                                                           processUuid)
                                           .setTransient(silent));
            } catch (Exception e) {
                alerter.error(e);
            }
        }
    }

    /**
     * Takes no repository lock, so it can signal a verification while that verification holds the
     * lock.
     */
    public void stop(StopBackupObjectVerificationRequest request) throws BackupServiceException {
        doStopVerification(request.getBo());
    }

    private void doStartVerification(BackupObject bo, boolean resume, boolean silent,
                                     AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser,
                                     AbstractRequest.ERROR_TARGET preferredErrorTarget, String processUuid)
            throws BackupServiceException {
        Operation operation = null;
        try {
            BackupRepository br = getBr(bo);
            // The progress listener gets a start event only for non-silent runs, and it is built
            // for ALARM-type events.
            ProgressListener pl = getProgressListener(silent ? null
                                                              : new BackupObjectVerificationStartedEvent(br, bo,
                                                                                                         initiator,
                                                                                                         initiatorUser,
                                                                                                         processUuid,
                                                                                                         resume),
                                                      bo, PlatformEventConstants.TYPE.ALARM);
            operation = new BackupObjectVerificationOperation(Lang.get("services.backup.operation.backup.verification",
                                                                       bo.getName()), pl);
            // doStopVerification looks the operation up under this same vid key. Because the
            // status is updated only after this call, a failed registration leaves the status
            // untouched.
            operationService.registerUnique(InventoryTypeService.toVid(bo), operation);
            backupObjectService.updateBackupObjectVerificationStatus(bo, BackupObjectStateInfo.STATUS.VERIFY_BACKUP);
            RepositoryCallResponse response;
            RepositoryCorruptedInfo initiallyCorruptedInfo = null;
            // A stop can arrive as soon as the operation is registered. In that case the call is
            // skipped, and initiallyCorruptedInfo stays null, so no before/after corruption
            // comparison follows.
            if (pl.isStopped()) {
                // already stopped, skip the verification call
                response = new RepositoryCallResponse(REPOSITORY_RESULT.CALL_STOPPED, false);
            } else {
                initiallyCorruptedInfo = backupObjectService.getCorruptedInfo(br);
                alerter.l7info(Options.prefixedBy(br), "services.backup.maintenance.initial",
                               initiallyCorruptedInfo.getTotalNotFoundBackupObject(),
                               initiallyCorruptedInfo.getTotalNotFoundSavepoint(),
                               initiallyCorruptedInfo.getTotalCorruptedSavepoint());
                response = backupDiscoveryService.startBackupObjectVerification(bo, resume, pl);
            }

            // OK, CALL_STOPPED and CALL_CANNOT_RESUME are all non-failures. Any other result
            // raises EventError180 when alert text exists, then throws a silent exception that run
            // turns into a failure alarm.
            if (!response.isOneOf(REPOSITORY_RESULT.OK, REPOSITORY_RESULT.CALL_STOPPED,
                                  REPOSITORY_RESULT.CALL_CANNOT_RESUME)) {
                // if we get here, then the verification was not successful
                String alertText = getRepositoryResponseAlertText((response.getBr() != null ? response.getBr() : br),
                                                                  response);
                if (alertText != null) {
                    AbstractEvent alarm = new EventError180(br, bo, alertText);
                    alerter.alarmError(EventConstants.SOURCE.BACKUP,
                                       alarm.setTransient(silent));
                }
                throw new BackupServiceException(Lang.get("services.backup.object.verification.cannot.start"))
                        .setSilent(true);
            } else {
                // Compares corruption counts only when the verification call was actually made.
                if (initiallyCorruptedInfo != null) {
                    // ...still successful, let's notify eventual before/after corruption
                    RepositoryCorruptedInfo afterCorruptedInfo = backupObjectService.getCorruptedInfo(br);
                    backupDiscoveryService.checkAndNotifyCorruptedAlarm(br, initiallyCorruptedInfo, afterCorruptedInfo);
                }
            }

            // Reached only on the non-failure path; after a failure, run's catch block resets the
            // status instead.
            backupObjectService.updateBackupObjectVerificationStatus(bo, BackupObjectStateInfo.STATUS.NONE);

            // CALL_CANNOT_RESUME is reported as a stop, not as a finish.
            boolean wasStopped = response.isOneOf(REPOSITORY_RESULT.CALL_STOPPED,
                                                  REPOSITORY_RESULT.CALL_CANNOT_RESUME);
            if (wasStopped) {
                alerter.alarmInfo(EventConstants.SOURCE.BACKUP,
                                  new BackupObjectVerificationStoppedEvent(br, bo,
                                                                           operation.getDurationSeconds(), processUuid)
                                          .setTransient(silent));
            } else {
                alerter.alarmInfo(EventConstants.SOURCE.BACKUP,
                                  new BackupObjectVerificationFinishedEvent(br, bo,
                                                                            operation.getDurationSeconds(),
                                                                            processUuid)
                                          .setTransient(silent));
            }
        } catch (Throwable t) {
            // Wraps everything, even a DuplicateOperationException, which is why run inspects the
            // root cause.
            throw new BackupServiceException(t);
        } finally {
            // Runs on every exit, including when operation is still null because it failed before
            // it was constructed.
            operationService.unregister(operation);
        }
    }

    private void doStopVerification(BackupObject bo) throws BackupServiceException {
        try {
            alerter.l7info(Options.prefixedBy(bo), "services.backup.object.verification.stop.start");
            // Uses the same vid key that registerUnique used in doStartVerification.
            Operation operation = operationService.getUnique(InventoryTypeService.toVid(bo));
            if (operation != null) {
                // Only a verification operation can be stopped here; any other operation
                // registered for the object causes a failure, which is logged and wrapped.
                if (!(operation instanceof BackupObjectVerificationOperation)) {
                    throw new FeatureNotSupportedException("Unsupported operation: " + operation);
                }
                // Sets STOPPING_VERIFY_BACKUP before signalling. The verification's own path later
                // moves the status to NONE.
                backupObjectService.updateBackupObjectVerificationStatus(bo,
                                                                         BackupObjectStateInfo.STATUS.STOPPING_VERIFY_BACKUP);
                // Only signals the progress listener and returns without waiting for the
                // verification to end. With no registered operation, the stop is still logged as
                // succeeded.
                operation.getProgressListener().stop();
            }
            alerter.l7info(Options.prefixedBy(bo), "services.backup.object.verification.stop.succeeded");
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(bo), "services.backup.object.verification.stop.failed", Utils.getDescription(t));
            throw new BackupServiceException(t);
        }
    }

    /**
     * Reads the object's repository inside a closure passed to readAndReturn, re-attaching the
     * object first. The unchecked cast relies on the closure returning a BackupRepository.
     */
    private BackupRepository getBr(final BackupObject bo) throws Exception {
        return (BackupRepository) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupObject localBo = gr.reattach(bo);
                return (T) gr.reattach(localBo.getRepository());
            }
        });
    }
}
