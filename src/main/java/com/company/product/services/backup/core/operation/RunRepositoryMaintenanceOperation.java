/*
 * Runs repository maintenance, meaning self-heal, backup verification or space reclaim, on a
 * single repository or on every member of a federated repository, and stops or interrupts it on
 * request. run takes an exclusive lock and hands off to doStartMaintenance for one repository, or
 * to doStartFederatedRepositoryMaintenance, which calls doStartMaintenance for each member in
 * turn. Each start registers a unique MaintenanceOperation under the repository's vid. stop finds
 * that operation and stops its progress listener, and the running start loop notices this through
 * pl.isStopped. interruptSpaceReclaim and runScheduledMaintenance sit on top: the first requests a
 * stop and polls the repository state, the second checks schedule settings and blocking jobs
 * before building a start request.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.InterruptSpaceReclaimRequest;
import com.company.product.services.backup.core.call.ResumeMaintenanceRequest;
import com.company.product.services.backup.core.call.StartMaintenanceRequest;
import com.company.product.services.backup.core.call.StopMaintenanceRequest;
import com.company.product.services.backup.core.event.BackupRepositoryMaintenanceFailedAlarm;
import com.company.product.services.backup.core.event.BackupRepositoryMaintenanceFinishedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryMaintenanceStartedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryMaintenanceStoppedEvent;
import com.company.product.services.backup.core.event.EventError120;
import com.company.product.services.backup.core.event.EventError154;
import com.company.product.services.backup.core.event.EventError193;
import com.company.product.services.backup.core.event.EventError78;
import com.company.product.services.backup.core.event.EventError79;
import com.company.product.services.backup.core.event.EventError84;
import com.company.product.services.backup.core.event.EventError96;
import com.company.product.services.backup.core.exception.BackupRepositoryBusyException;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.operations.MaintenanceOperation;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.execution.RepoMaintenanceExecutionServiceException;
import com.company.product.services.backup.repository.execution.RepositoryMaintenanceExecutionService;
import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.backup.repository.model.BackupRepositoryStats;
import com.company.product.services.backup.repository.model.RepositoryCorruptedInfo;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered under an explicit bean name. Services used here without a local declaration, such as
 * jobService, lockService, repositoryService and alerter, come from the
 * AbstractRepositoryOperation chain.
 */
@Component("RunRepositoryMaintenanceOperation")
public class RunRepositoryMaintenanceOperation extends AbstractRepositoryOperation {
    /**
     * One static monitor shared by every instance and every repository. interruptSpaceReclaim
     * reads the status and issues the stop while holding it, so two interrupting threads cannot
     * both see SPACE_RECLAIM and both send a stop. Interruptions of different repositories also
     * wait on each other.
     */
    private static final Object MAINTENANCE_INTERRUPTION_LOCK = new Object();

    /**
     * Records maintenance executions. It is used only by createExecution, finishExecution and the
     * startExecution call in doStartMaintenance.
     */
    @Autowired
    private RepositoryMaintenanceExecutionService repositoryMaintenanceExecutionService;

    /**
     * Fetches every dependent job of the repository, keeps only the blocking jobs whose status is
     * RUNNING, and allows maintenance only when none are left. For example, with three blocking
     * jobs of which one is running, the response lists that one job and reports it cannot proceed.
     */
    public OperationCheckResponse canStartMaintenance(BackupRepository br) throws BackupServiceException {
        try {

            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(br, Job.FILTER_TYPE.ALL));
            List<Job> blockingJobs = response.getBlockingJobs();

            // removeIf edits the list from the response in place. A blocking job that is queued or
            // finished therefore never prevents maintenance.
            blockingJobs.removeIf(job -> !Job.STATUS.RUNNING.equals(job.getStatus()));

            // The remaining running jobs are returned so callers can show them. The third argument
            // is the proceed flag, which is true only for an empty list.
            return new OperationCheckResponse(blockingJobs, null, blockingJobs.isEmpty());
        } catch (Throwable t) {
            // Throwable is caught, so errors as well as exceptions from the job service reach
            // callers as BackupServiceException.
            throw new BackupServiceException(t);
        }
    }

    /**
     * Returns true once the repository is back in state OK and attached. It returns false when the
     * configured timeout passes or the thread is interrupted. It is allowed only while a space
     * reclaim is running or already stopping.
     */
    public boolean interruptSpaceReclaim(InterruptSpaceReclaimRequest request) throws BackupServiceException {
        try {
            BackupRepository br;
            boolean wasAlreadyStopping;
            // The status read and the stop request form one step under the shared monitor. A
            // second caller that arrives after the first has switched the status to
            // STOPPING_SPACE_RECLAIM only logs that it is waiting.
            synchronized (MAINTENANCE_INTERRUPTION_LOCK) {
                br = gr.reattach(request.getBr());
                StateInfo.STATUS status = br.getStateInfo().getStatus();
                // Any other status, for example SELF_HEALING, is rejected. The outer catch wraps
                // the FeatureNotSupportedException into BackupServiceException.
                if (status != StateInfo.STATUS.SPACE_RECLAIM && status != StateInfo.STATUS.STOPPING_SPACE_RECLAIM) {
                    throw new FeatureNotSupportedException("unsupported repository status " + status);
                } else {
                    // If the status is already stopping, a stop was sent earlier, so no second
                    // stop is sent.
                    wasAlreadyStopping = status == StateInfo.STATUS.STOPPING_SPACE_RECLAIM;
                    if (wasAlreadyStopping) {
                        alerter.l7info(Options.prefixedBy(new Identifiable[]{br}), "services.backup.repo.maintenance.interrupt.wait", new Object[]{request.getReason()});
                    } else {
                        alerter.l7info(Options.prefixedBy(new Identifiable[]{br}), "services.backup.repo.maintenance.interrupt.start", new Object[]{request.getReason()});
                        // The interrupted flag travels through stop to doStopMaintenance, which
                        // writes it as spaceReclaimInterrupted on the repository.
                        StopMaintenanceRequest stopMaintenanceRequest = new StopMaintenanceRequest(br).setInterrupted(true).setReason(request.getReason());
                        this.stop(stopMaintenanceRequest);
                    }
                }
            }

            // The method polls from here until success, timeout or thread interruption. br is
            // reattached on every pass before its state is read.
            boolean interrupted = false;
            int sleptMillis = 0;
            // The setting is in seconds and is turned into milliseconds here; a value of 60 gives
            // 60000. The CommonConstants value is the default when the setting is absent.
            int interruptTimeoutMillis = 1000 * settingsService.getIntegerValue("system.repository.maintenance.interrupt.timeout.seconds", CommonConstants.RETRY_TIMEOUT_INTERRUPT_MAINTENANCE);
            while (true) {
                br = gr.reattach(br);
                // This is the state doStartMaintenance writes after a successful attach: attached,
                // state OK.
                if (br.getStateInfo().getState() == Stateful.STATE.OK && br.getStateInfo().getAttached()) {
                    interrupted = true;
                    break;
                }

                // If the status shows SPACE_RECLAIM again, the stop did not take, so another stop
                // is sent. The status is checked a second time under the monitor, because another
                // interrupter may have changed it between the two reads.
                if (br.getStateInfo().getStatus() == StateInfo.STATUS.SPACE_RECLAIM) {
                    synchronized (MAINTENANCE_INTERRUPTION_LOCK) {
                        br = gr.reattach(br);
                        if (br.getStateInfo().getStatus() == StateInfo.STATUS.SPACE_RECLAIM) {
                            alerter.l7info(Options.prefixedBy(new Identifiable[]{br}), "services.backup.repo.maintenance.interrupt.retry", new Object[]{request.getReason()});
                            StopMaintenanceRequest stopMaintenanceRequest = new StopMaintenanceRequest(br).setInterrupted(true).setReason(request.getReason());
                            this.stop(stopMaintenanceRequest);
                        }
                    }
                }

                // The timeout is checked before sleeping, so every call makes at least one check.
                // sleptMillis grows by RETRY_DELAY_INTERRUPT_MAINTENANCE per pass. With a timeout
                // of 60000 and a step of 5000 the loop exits at 65000, after 13 sleeps.
                if (sleptMillis > interruptTimeoutMillis) {
                    break;
                }
                try {
                    // Each pass sleeps a fixed 5000 ms, whatever the step added to the counter.
                    Thread.sleep(5000L);
                    sleptMillis += CommonConstants.RETRY_DELAY_INTERRUPT_MAINTENANCE;
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so callers can still see it. The loop ends
                    // with interrupted still false, unless it already succeeded.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // One summary line carries the result, whether a stop was already pending, the reason,
            // the accumulated counter and the timeout.
            alerter.l7info(Options.prefixedBy(new Identifiable[]{br}), "services.backup.repo.maintenance.interrupt.finish"
                    , new Object[]{interrupted, wasAlreadyStopping, request.getReason(), sleptMillis, interruptTimeoutMillis});

            return interrupted;
        } catch (Exception e) {
            throw new BackupServiceException(e);
        }
    }

    /**
     * Entry point for manual, resumed and scheduled maintenance. It takes the exclusive lock, runs
     * the single or federated path, refreshes federated aggregates, and turns failures into a
     * state change plus an alarm, or skips them quietly when asked to.
     */
    public void run(StartMaintenanceRequest request) throws BackupServiceException {

        // On the master tenant in multitenancy mode, nothing is locked or changed; the call only
        // logs.
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()) {
            alerter.l7info("services.backup.repo.maintenance.skip");
            return;
        }
        // lock stays null until lockExclusively returns. The catch block uses this to tell a lock
        // failure apart from a later failure.
        LockContainer lock = null;

        BackupRepository br = gr.reattach(request.getBr());

        boolean silent = request.isSilent();
        // This runs before the try block. A request with no maintenance flag therefore throws
        // without an alarm and without unlocking anything.
        BackupService.REPO_ACTION action = convertRepoActionToMaintenanceAction(request);
        DateTime start = DatetimeUtils.getCurrentDatetime();
        // One id ties together the started event, the finished or stopped event and the failure
        // alarm of this run.
        String processUuid = UUID.randomUUID().toString();

        try {

            // A ResumeMaintenanceRequest is the only way to ask for a resume. It skips the
            // free-space check and passes the resume flag to the maintenance call.
            boolean resumeRequest = request instanceof ResumeMaintenanceRequest;

            alerter.l7info("services.backup.repo.maintenance.start", new Object[]{request.getInitiator(), silent, resumeRequest, request.isInterruptSpaceReclaim(), request.getDeadline()});

            // The lock owner text and the lock reason matching the action are recorded with the
            // lock. A refusal ends up in the catch block as a LockServiceException root cause.
            lock = lockExclusively(br, toLockOwner(Lang.get("services.backup.repo.lock.maintenance")), convertRepoActionToLockReason(action));

            // br is reattached again after the lock is granted, because the state may have changed
            // while the lock was awaited.
            br = gr.reattach(br);
            BackupRepository federatedRepo = null;
            // A federated parent runs maintenance on its members. A plain repository runs it
            // directly, and if it belongs to a federation, its parent is fetched afterwards so the
            // aggregates can be refreshed.
            if (br.isFederatedRepository()) {
                federatedRepo = br;
                this.doStartFederatedRepositoryMaintenance(br, action, request, resumeRequest, request.isInterruptSpaceReclaim(),
                        silent, request.getInitiator(), request.getInitiatorUser(), processUuid, request.getDeadline(), start);
            } else {
                this.doStartMaintenance(br, action, resumeRequest, request.isInterruptSpaceReclaim(), silent, request.getInitiator(),
                        request.getInitiatorUser(), request.getPreferredErrorTarget(), processUuid, request.getDeadline());
                if (br.isFederatedRepositoryMember()) {
                    federatedRepo = gr.get(BackupRepository.class, br.getFederatedRepositoryId());
                }
            }

            // Parent stats and backup object state are refreshed after either path, including when
            // doStartMaintenance returned early without work.
            if (federatedRepo != null) {
                repositoryService.updateFederatedRepositoryStats(federatedRepo);
                backupObjectService.updateFederatedBackupObjectState(federatedRepo);
            }

        } catch (Throwable t) {
            // Handling is based on the root cause, because doStartMaintenance and the federated
            // path wrap everything into BackupServiceException.
            Throwable t1 = Utils.getRootCause(t);
            boolean CannotRegister = Utils.getRootCause(t1) instanceof DuplicateOperationException;
            boolean CannotLock = (lock == null || lock.notGranted()) && t1 instanceof LockServiceException;
            // Failures to register a duplicate operation, or to get the lock, are dropped without
            // an alarm when isSkipOnLockFail is set. For example, a refused lock with the skip
            // flag makes run return normally. Every other failure marks the repository, raises an
            // alarm and is rethrown.
            if (!(CannotRegister || CannotLock) || !request.isSkipOnLockFail()) {
                // The state is changed only after the lock was granted, and not when the failure
                // was a duplicate registration: then another maintenance owns the repository and
                // its state is left alone.
                if (lock != null && !CannotRegister) {
                    try {
                        // A failure while marking the state is only logged, so the alarm and the
                        // original exception still follow.
                        updateRepositoryFailedState(br);
                    } catch (Throwable e) {
                        alerter.error(e);
                    }
                }

                // Silent failures thrown inside doStartMaintenance, after handleError or a
                // specific warning has already alarmed, make the failure alarm transient instead
                // of adding a second visible one.
                boolean keepSilence = silent || ((t1 instanceof BackupServiceException) && ((BackupServiceException) t1).isSilent());
                createAlarm(request.isScheduleInitiator(), br, t1, action, processUuid, start, keepSilence);

                throw new BackupServiceException(t1);
            }
        } finally {
            // Runs on every exit, including the skip path where lock may be null or not granted.
            lockService.unlock(lock);
        }
    }

    /**
     * Marks a plain repository INACCESSIBLE directly. For a federated parent it asks
     * repositoryService to recompute the parent's state instead.
     */
    private void updateRepositoryFailedState(BackupRepository br) throws RepositoryServiceException, BackupObjectServiceException, BackupServiceException {
        BackupRepository federatedRepo = null;
        if (!br.isFederatedRepository()) {
            repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, Stateful.STATE.INACCESSIBLE));
        } else if (br.isFederatedRepository()) {
            federatedRepo = br;
        } else if (br.isFederatedRepositoryMember()) {
            federatedRepo = gr.get(BackupRepository.class, br.getFederatedRepositoryId());
        }
        if (federatedRepo != null) {
            repositoryService.updateFederatedRepositoryState(federatedRepo);
        }
    }

    /**
     * Raises one alarm for a failed run. Lock and busy failures get EventError96 when a schedule
     * started the run and EventError78 otherwise. Every other cause gets the failure alarm with
     * the process id and the elapsed time. silent makes whichever event is raised transient.
     */
    private void createAlarm(boolean scheduleInitiator, BackupRepository br, Throwable exception,
                             BackupService.REPO_ACTION action, String processUuid, DateTime start, boolean silent) {
        // Locking or busy problems raise a warning instead of the failure alarm
        if (exception instanceof LockServiceException || exception instanceof BackupRepositoryBusyException) {
            if (scheduleInitiator) {
                alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError96(br, action).setTransient(silent));
            } else {
                alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError78(br, action).setTransient(silent));
            }
        } else {
            // Elapsed time runs from start to now in whole seconds. A start at 10:00:00 and a
            // failure at 10:02:05 give 125.
            alerter.alarmError(EventConstants.SOURCE.BACKUP, new BackupRepositoryMaintenanceFailedAlarm(br, exception, Seconds.secondsBetween(start,
                    DatetimeUtils.getCurrentDatetime()).getSeconds(), action, processUuid).setTransient(silent));
        }
    }

    /**
     * Stops maintenance by stopping the progress listener of the operation registered for the
     * repository. If nothing is registered, doStopMaintenance only logs, so stopping an idle
     * repository is not an error.
     */
    public void stop(StopMaintenanceRequest request) throws BackupServiceException {
        BackupRepository repository = request.getBr();
        // for federated case - stop maintenance on each member repository first
        if (repository.isFederatedRepository()) {
            // Members are stopped before the parent, so the member currently running stops its own
            // work. The parent's loop then breaks on that member's stopped result.
            List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(repository);
            for (BackupRepository repositoryMember : repositoryMembers) {
                this.doStopMaintenance(repositoryMember, request.getInterrupted(), request.getReason());
            }
            this.doStopMaintenance(repository, request.getInterrupted(), request.getReason());
        } else {
            this.doStopMaintenance(repository, request.getInterrupted(), request.getReason());
        }
    }

    /**
     * Starts maintenance from a schedule for one target action. It returns quietly when a create
     * or import is pending or the schedule is disabled, and fails as busy when running jobs block
     * it and may not be overridden.
     */
    public void runScheduledMaintenance(BackupRepository br, BackupService.REPO_ACTION target, @N DateTime deadline) throws BackupServiceException {
        try {
            br = gr.reattach(br);
            // A repository still being created or imported is skipped without any alarm.
            if (br.getStateInfo().getChangeStatus().createIsPending() || br.getStateInfo().getChangeStatus().importIsPending()) {
                return;
            }
            boolean isEnabled;
            boolean canOverrideJobs;
            BackupRepositoryMaintenanceInfo shi = br.getMaintenanceInfo();

            // A scheduled space reclaim asks to be interruptible only when it may not stop jobs
            // itself. SELF_HEAL and VERIFICATION always leave the flag false.
            boolean interruptSpaceReclaim = false;
            switch (target) {
                case SELF_HEAL:
                    isEnabled = shi.getUseSelfHealScheduleDesired();
                    canOverrideJobs = shi.getSelfHealOverrideJobsDesired();
                    break;
                case VERIFICATION:
                    isEnabled = shi.getUseVerificationScheduleDesired();
                    canOverrideJobs = shi.getVerificationOverrideJobsDesired();
                    break;
                case SPACE_RECLAIM:
                    isEnabled = shi.getUseConsolidationScheduleDesired();
                    canOverrideJobs = shi.getConsolidationOverrideJobsDesired();
                    interruptSpaceReclaim = !canOverrideJobs;
                    break;
                default:
                    throw new FeatureNotSupportedException("unknown schedule target type");
            }

            // A disabled schedule for this target only logs a warning with the repository name.
            if (!isEnabled) {
                alerter.l7warn("services.backup.no.schedule", new Object[]{br.getName()});
                return;
            }

            // Without override, one running blocking job is enough to refuse. With override,
            // dependent processes are stopped first, and any that cannot be stopped also make the
            // repository busy.
            OperationCheckResponse response = canStartMaintenance(br);
            if (!response.isCanProceed() && !canOverrideJobs) {
                throw new BackupRepositoryBusyException();
            }
            if (canOverrideJobs && !stopAllDependentProcesses(br, AbstractRequest.INITIATOR.SCHEDULE, target)) {
                throw new BackupRepositoryBusyException();
            }

            // Exactly one of the three action flags is set, matching target, so
            // convertRepoActionToMaintenanceAction in run picks the same action back out.
            StartMaintenanceRequest request = new StartMaintenanceRequest().setBr(br).setDeadline(deadline).
                    setSelfHealing(BackupService.REPO_ACTION.SELF_HEAL.equals(target)).
                    setVerifyBackups(BackupService.REPO_ACTION.VERIFICATION.equals(target)).
                    setSpaceReclaim(BackupService.REPO_ACTION.SPACE_RECLAIM.equals(target)).
                    setInterruptSpaceReclaim(interruptSpaceReclaim).
                    setInitiator(AbstractRequest.INITIATOR.SCHEDULE);
            this.run(request);
        } catch (BackupRepositoryBusyException e) {
            alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError96(br, target));
            throw new BackupServiceException(e);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Runs maintenance on a single repository.
     *
     * @return true if the maintenance was stopped before it finished
     */
    private boolean doStartMaintenance(BackupRepository br, BackupService.REPO_ACTION action, boolean resume, boolean interruptSpaceReclaim, boolean silent,
                                       AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser, AbstractRequest.ERROR_TARGET preferredErrorTarget, String processUuid, @N DateTime deadline) throws BackupServiceException {

        // operation and execution start as null so the finally and catch blocks can tell how far
        // the start got.
        Operation operation = null;
        MaintenanceExecution execution = null;
        boolean wasStopped;
        try {

            // Work happens only for a resume or for a repository attached at the start. Any other
            // case falls through to return false without registering an operation or changing
            // state.
            Boolean initiallyAttached = br.getStateInfo().getAttached();

            if (resume || initiallyAttached) {

                // The pending check is thrown as silent. run then makes its failure alarm
                // transient.
                if (br.getStateInfo().getChangeStatus().createIsPending() || br.getStateInfo().getChangeStatus().importIsPending()) {
                    throw new BackupServiceException(Lang.get("services.backup.maintenance.reason5")).setSilent(true);
                }

                // An inconsistent repository gets a self-heal instead of a space reclaim. The
                // replaced action then drives the status, detach reason, events and execution type
                // below.
                if (BackupService.REPO_ACTION.SPACE_RECLAIM.equals(action) && !br.getStateInfo().getConsistent()) {
                    action = BackupService.REPO_ACTION.SELF_HEAL;
                }

                // The free-space check applies only to a fresh space reclaim. A resumed one
                // continues regardless.
                if (!resume && BackupService.REPO_ACTION.SPACE_RECLAIM.equals(action)) {
                    BackupRepositoryStats stats = br.getStats();
                    if (stats != null) {
                        // 500 MB
                        if (stats.isFreeLowerAbs(CommonConstants.MIN_BR_FREE_SPACE_RECLAIM)) {
                            // Low free space raises EventError120 and returns false before any
                            // operation is registered or any state is changed.
                            alerter.alarmError(EventConstants.SOURCE.BACKUP, new EventError120(br, CommonConstants.MIN_BR_FREE_SPACE_RECLAIM, brandingResolver));
                            return false;
                        }
                    } else {
                        // Missing stats fail the run silently rather than skipping the check.
                        throw new BackupServiceException(Lang.get("services.backup.maintenance.reason6")).setSilent(true);
                    }
                }

                /* Proc start */
                ProgressListener pl = getProgressListener(silent ? null : new BackupRepositoryMaintenanceStartedEvent(br, action, initiator, initiatorUser,
                        interruptSpaceReclaim, processUuid, resume), br, PlatformEventConstants.TYPE.ALARM, deadline);
                // The operation holds the progress listener. doStopMaintenance later looks it up
                // by the same vid to stop it. run treats a DuplicateOperationException root cause
                // here as failure to register.
                operation = new MaintenanceOperation(Lang.get("services.backup.operation.maintenance", br.getName()), pl);
                operationService.registerUnique(InventoryTypeService.toVid(br), operation);

                // Silent runs record no execution. finishExecution ignores the resulting null.
                execution = silent ? null : createExecution(br, action);

                if (execution != null) {
                    repositoryMaintenanceExecutionService.startExecution(execution);
                }

                UpdateRepositoryStateRequest updateRepositoryStateRequest = new UpdateRepositoryStateRequest(br);
                StateInfo.STATUS status;
                // The status shows which maintenance is running. doStopMaintenance maps it to the
                // matching STOPPING status, and interruptSpaceReclaim reads it.
                switch (action) {
                    case SELF_HEAL:
                        status = StateInfo.STATUS.SELF_HEALING;
                        break;
                    case VERIFICATION:
                        status = StateInfo.STATUS.VERIFY_BACKUPS;
                        break;
                    case SPACE_RECLAIM:
                        status = StateInfo.STATUS.SPACE_RECLAIM;
                        updateRepositoryStateRequest.setInterruptSpaceReclaim(interruptSpaceReclaim);
                        break;
                    default:
                        throw new FeatureNotSupportedException("unsupported action type " + action);
                }
                // Any earlier spaceReclaimInterrupted mark is cleared at the start of each run.
                updateRepositoryStateRequest.setStatus(status).setSpaceReclaimInterrupted(false);
                repositoryService.updateRepositoryState(updateRepositoryStateRequest);

                /* detach */
                if (initiallyAttached) {
                    // Only a repository attached at the start is detached; a resumed, already
                    // detached repository skips this. On failure, handleError alarms first, so the
                    // exception thrown is silent.
                    RepositoryCallResponse response = backupDiscoveryService.detach(br);
                    if (response.getResult() == REPOSITORY_RESULT.OK) {
                        StateInfo.DETACH_REASON detachReason = convertRepositoryActionToDetachReason(action);
                        // The detach reason records which maintenance caused the repository to be
                        // detached.
                        repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, false, detachReason));
                    } else {
                        handleError(br, action, response, silent, preferredErrorTarget);
                        throw new BackupServiceException(Lang.get("services.backup.maintenance.reason1")).setSilent(true);
                    }
                }

                /* start maintenance */
                RepositoryCallResponse response;
                // A stop that arrived during registration or detach skips the maintenance call. A
                // stopped response is made up below instead.
                if (!pl.isStopped()) {
                    // The corruption counts before maintenance are kept so
                    // checkAndNotifyCorruptedAlarm can compare them with the counts after it.
                    RepositoryCorruptedInfo initiallyCorruptedInfo = backupObjectService.getCorruptedInfo(br);
                    alerter.l7info(Options.prefixedBy(br), "services.backup.maintenance.initial", new Object[]{initiallyCorruptedInfo.getTotalNotFoundBackupObject(),
                            initiallyCorruptedInfo.getTotalNotFoundSavepoint(), initiallyCorruptedInfo.getTotalCorruptedSavepoint()});

                    // The first call uses the caller's resume flag, and every retry resumes. The
                    // loop ends on OK, CALL_STOPPED, a non-retryable result or a stop. If
                    // RETRY_COUNT_MAINTENANCE were 3, four failing calls would be made with three
                    // sleeps, then EventError79 is raised and the run fails silently.
                    boolean doResume = resume;
                    int retryCount = 0;
                    // Space reclaim also runs with self-healing on; only verification runs without
                    // it.
                    boolean selfHealing = BackupService.REPO_ACTION.SELF_HEAL.equals(action) || BackupService.REPO_ACTION.SPACE_RECLAIM.equals(action);
                    while (true) {
                        // The maintenance call fills progress 0 to 95. The attach below uses 95 to
                        // 100.
                        response = backupDiscoveryService.startMaintenance(br, selfHealing, BackupService.REPO_ACTION.SPACE_RECLAIM.equals(action),
                                BackupService.REPO_ACTION.VERIFICATION.equals(action), doResume, pl.withSpan(0, 95));
                        if (response.isOneOf(REPOSITORY_RESULT.OK, REPOSITORY_RESULT.CALL_STOPPED) || !response.isCanRetry() || pl.isStopped()) {
                            break;
                        }
                        /* Retryable failure: wait and resume */
                        pl.report(0);

                        if (++retryCount > CommonConstants.RETRY_COUNT_MAINTENANCE) {
                            alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError79(br, action));
                            throw new BackupServiceException(Lang.get("services.backup.maintenance.reason7")).setSilent(true);
                        }
                        alerter.l7info(Options.prefixedBy(br), "services.backup.maintenance.retry", new Object[]{RenderingUtils.prettyMilliseconds(CommonConstants.RETRY_DELAY_MAINTENANCE), retryCount});
                        // An interrupt during this sleep reaches the outer catch, so the execution
                        // is marked FAILED.
                        Thread.sleep(CommonConstants.RETRY_DELAY_MAINTENANCE);
                        doResume = true;
                    }

                    alerter.l7info(Options.prefixedBy(br), "services.backup.maintenance.done", new Object[]{response.toString(), pl.isStopped()});

                    /* Update corrupted savepoint info */
                    backupObjectService.updateCorruptionState(br);
                    // The counts are read again after updateCorruptionState so the comparison sees
                    // the new corruption state.
                    RepositoryCorruptedInfo afterCorruptedInfo = backupObjectService.getCorruptedInfo(br);

                    /* Compare corruption before and after and notify */
                    backupDiscoveryService.checkAndNotifyCorruptedAlarm(br, initiallyCorruptedInfo, afterCorruptedInfo);

                } else {
                    // The made-up response is CALL_STOPPED and not retryable, so it follows the
                    // same stopped path as a real one.
                    response = new RepositoryCallResponse(REPOSITORY_RESULT.CALL_STOPPED, false);
                }

                // CALL_CANNOT_RESUME is not treated as an error. It is counted as stopped on the
                // next line.
                if (!response.isOneOf(REPOSITORY_RESULT.OK, REPOSITORY_RESULT.CALL_STOPPED, REPOSITORY_RESULT.CALL_CANNOT_RESUME)) {
                    pl.report(0);
                    handleError(br, action, response, silent, preferredErrorTarget);
                    throw new BackupServiceException(Lang.get("services.backup.maintenance.reason2")).setSilent(true);
                }

                // A stopped run is still attached and set to OK below, but it reports a stopped
                // event instead of a finished one.
                wasStopped = response.isOneOf(REPOSITORY_RESULT.CALL_STOPPED, REPOSITORY_RESULT.CALL_CANNOT_RESUME);

                /* Attach */
                response = backupDiscoveryService.attach(br, pl.withSpan(95, 100), true);
                // An attach failure is alarmed by handleError. The result code goes into the
                // silent exception message.
                if (response.getResult() != REPOSITORY_RESULT.OK) {
                    pl.report(0);
                    handleError(br, action, response, silent, preferredErrorTarget);
                    throw new BackupServiceException(Lang.get("services.backup.maintenance.reason3", String.valueOf(response.getResult()))).setSilent(true);
                }

                // br is reattached so that consistency and maintenanceInterrupted reflect the
                // state after attach. An inconsistent, interrupted repository raises
                // EventError154.
                br = gr.reattach(br);
                if (!br.getStateInfo().getConsistent() && br.getStateInfo().getMaintenanceInterrupted()) {
                    alerter.alarmError(EventConstants.SOURCE.BACKUP, new EventError154(br, brandingResolver).setTransient(silent));
                }

                // A completed run clears both space reclaim flags to false. A stopped run passes
                // null for them instead.
                updateRepositoryStateRequest = new UpdateRepositoryStateRequest(br).setAttached(true).setDetachReason(StateInfo.DETACH_REASON.AUTO).setState(Stateful.STATE.OK).
                        setInterruptSpaceReclaim(wasStopped ? null : false).setSpaceReclaimInterrupted(wasStopped ? null : false);
                repositoryService.updateRepositoryState(updateRepositoryStateRequest);

                /* Alarm */
                if (wasStopped) {
                    // The stop reason given to the listener by doStopMaintenance is carried into
                    // the stopped event.
                    alerter.alarmInfo(EventConstants.SOURCE.BACKUP, new BackupRepositoryMaintenanceStoppedEvent(br, operation.getDurationSeconds(), action, processUuid,
                            pl.getFirstStoppedReason()).setTransient(silent));
                    finishExecution(execution, MaintenanceExecution.STATE.STOPPED);
                } else {
                    // Only a completed self-heal clears the EventError84 and EventError154 alarms
                    // of this repository.
                    if (BackupService.REPO_ACTION.SELF_HEAL.equals(action)) {
                        alerter.clearAlarmsForItem(br, EventError84.class, EventError154.class);
                    }
                    alerter.alarmInfo(EventConstants.SOURCE.BACKUP, new BackupRepositoryMaintenanceFinishedEvent(br, operation.getDurationSeconds(), action, processUuid).setTransient(silent));
                    finishExecution(execution, MaintenanceExecution.STATE.SUCCEEDED);
                }

            } else {
                // Neither resumed nor attached, so nothing was done. Callers see this the same as
                // a completed, not stopped run.
                return false;
            }
        } catch (Throwable t) {
            // The execution is closed as FAILED before rethrowing; this does nothing when it was
            // never created. The repository state for the failure is set by the caller.
            finishExecution(execution, MaintenanceExecution.STATE.FAILED);
            throw new BackupServiceException(t);
        } finally {
            // Unregistering on every exit lets the next start register again. operation is still
            // null if registration was never reached.
            operationService.unregister(operation);
        }

        return wasStopped;
    }

    /**
     * Sets the parent's maintenance status and runs doStartMaintenance on each member in order,
     * each with its own process id. The first member failure marks that member INACCESSIBLE,
     * raises its alarm and ends the run. A member that stops ends the loop early. Finally the
     * parent is marked attached and OK, and a finished event is raised.
     */
    private void doStartFederatedRepositoryMaintenance(BackupRepository br, BackupService.REPO_ACTION action, StartMaintenanceRequest request, boolean resume, boolean interruptSpaceReclaim, boolean silent,
                                                       AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser, String processUuid, @N DateTime deadline, DateTime start)
            throws BackupServiceException, DuplicateOperationException, RepositoryServiceException {

        Operation operation = null;
        try {
            // 20% is reported once the parent status is set. The other 80 are split by integer
            // division over the members. With three members each adds 26, giving 46, 72 and 98,
            // and 100 is reported after the loop.
            int progress = 20;
            ProgressListener pl = getProgressListener(silent ? null : new BackupRepositoryMaintenanceStartedEvent(br, action, initiator, initiatorUser,
                    interruptSpaceReclaim, processUuid, resume), br, PlatformEventConstants.TYPE.ALARM, deadline);

            // The pending check comes before registration, so a rejected start leaves no operation
            // behind.
            if (br.getStateInfo().getChangeStatus().createIsPending() || br.getStateInfo().getChangeStatus().importIsPending()) {
                throw new BackupServiceException(Lang.get("services.backup.maintenance.reason5")).setSilent(true);
            }

            /* Proc start */
            operation = new MaintenanceOperation(Lang.get("services.backup.operation.maintenance", br.getName()), pl);
            // Registration on the parent vid lets stop find the parent operation as well as the
            // member ones.
            operationService.registerUnique(InventoryTypeService.toVid(br), operation);


            UpdateRepositoryStateRequest updateRepositoryStateRequest = new UpdateRepositoryStateRequest(br);
            StateInfo.STATUS status;
            switch (action) {
                case SELF_HEAL:
                    status = StateInfo.STATUS.SELF_HEALING;
                    break;
                case VERIFICATION:
                    status = StateInfo.STATUS.VERIFY_BACKUPS;
                    break;
                case SPACE_RECLAIM:
                    status = StateInfo.STATUS.SPACE_RECLAIM;
                    updateRepositoryStateRequest.setInterruptSpaceReclaim(interruptSpaceReclaim);
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported action type " + action);
            }
            updateRepositoryStateRequest.setStatus(status).setSpaceReclaimInterrupted(false);
            repositoryService.updateRepositoryState(updateRepositoryStateRequest);

            pl.report(progress);

            /* run maintenance on each member one after another */
            List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(br);
            int totalRepositoryMember = repositoryMembers.size();
            // Holds only the last member's result. The parent's final flag update depends on it.
            boolean wasStopped = false;
            for (BackupRepository repositoryMember : repositoryMembers) {
                // A separate id per member keeps member events and alarms apart from the parent's
                // processUuid.
                String fmProcessUuid = UUID.randomUUID().toString();
                try {
                    alerter.l7info("services.backup.repo.federated.maintenance.start", new Object[]{repositoryMember.getName(),
                            request.getInitiator(), silent, resume, request.isInterruptSpaceReclaim(), request.getDeadline()});
                    wasStopped = this.doStartMaintenance(repositoryMember, action, resume, request.isInterruptSpaceReclaim(), silent,
                            request.getInitiator(), request.getInitiatorUser(), request.getPreferredErrorTarget(), fmProcessUuid,
                            request.getDeadline());
                } catch (Throwable t) {
                    // Progress drops to 0 when a member fails.
                    pl.report(0);

                    Throwable t1 = Utils.getRootCause(t);
                    boolean CannotRegister = Utils.getRootCause(t1) instanceof DuplicateOperationException;
                    // A duplicate registration with the skip flag returns normally, so run goes on
                    // to refresh the parent's aggregates without an alarm.
                    if (CannotRegister && request.isSkipOnLockFail()) {
                        return;
                    }

                    // Only the failing member is marked INACCESSIBLE, and not when another
                    // maintenance owns it.
                    if (!CannotRegister) {
                        try {
                            repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(repositoryMember, Stateful.STATE.INACCESSIBLE));
                        } catch (RepositoryServiceException e) {
                            alerter.error(e);
                        }
                    }
                    boolean keepSilence = silent || ((t1 instanceof BackupServiceException) && ((BackupServiceException) t1).isSilent());
                    // start is when run began, so the alarm's duration also covers the members
                    // done before this one.
                    createAlarm(request.isScheduleInitiator(), repositoryMember, t1, action, fmProcessUuid, start, keepSilence);
                    // run's catch then handles the same root cause again for the parent
                    // repository.
                    throw new BackupServiceException(t1);
                }
                progress += 80 / totalRepositoryMember;
                pl.report(progress);
                if (wasStopped) {
                    break;
                }
            }

            // 100 is reported even when a stop ended the loop early.
            pl.report(100);
            /* update status federated repository */
            updateRepositoryStateRequest = new UpdateRepositoryStateRequest(br).setAttached(true).setDetachReason(StateInfo.DETACH_REASON.AUTO).setState(Stateful.STATE.OK).
                    setInterruptSpaceReclaim(wasStopped ? null : false).setSpaceReclaimInterrupted(wasStopped ? null : false);
            repositoryService.updateRepositoryState(updateRepositoryStateRequest);

            /* Alarm */
            alerter.alarmInfo(EventConstants.SOURCE.BACKUP, new BackupRepositoryMaintenanceFinishedEvent(br, operation.getDurationSeconds(), action, processUuid).setTransient(silent));

        } finally {
            // The parent operation is unregistered on every exit; operation stays null if the
            // pending check threw.
            operationService.unregister(operation);
        }
    }

    /**
     * Records the failed call on the repository, logging but not rethrowing if that fails. If a
     * specific alert text exists for the response, it raises EventError193 with that text;
     * otherwise it passes the response to the generic handleRepositoryResponse.
     */
    private void handleError(BackupRepository br, BackupService.REPO_ACTION action, RepositoryCallResponse response,
                             boolean silent, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
        try {
            updateRepositoryStateOnError(br, response);
        } catch (RepositoryServiceException e) {
            alerter.error(e);
        }
        String alertText = getRepositoryResponseAlertText(br, response);
        if (alertText != null) {
            AbstractEvent alarm = new EventError193(br, action, alertText);
            alerter.alarmError(EventConstants.SOURCE.BACKUP, alarm.setTransient(silent));
        } else {
            handleRepositoryResponse(br, response, false, silent, preferredErrorTarget);
        }
    }

    /**
     * Looks up the operation registered for the repository's vid. If none is registered, it only
     * logs success. A MaintenanceOperation gets its status moved to the matching STOPPING value
     * and its listener stopped with the reason; any other operation makes the stop fail.
     */
    private void doStopMaintenance(BackupRepository br, @N Boolean interrupted, String reason) throws BackupServiceException {
        try {
            alerter.l7info(Options.prefixedBy(br), "services.backup.stop.maintenance.start");
            Operation operation = operationService.getUnique(InventoryTypeService.toVid(br));
            if (operation != null) {
                if (operation instanceof MaintenanceOperation) {
                    UpdateRepositoryStateRequest updateRepositoryStateRequest = new UpdateRepositoryStateRequest(br);
                    StateInfo.STATUS status;
                    // SPACE_RECLAIM becomes STOPPING_SPACE_RECLAIM, the status
                    // interruptSpaceReclaim treats as already stopping. A status with no match is
                    // written as null.
                    switch (br.getStateInfo().getStatus()) {
                        case SELF_HEALING:
                            status = StateInfo.STATUS.STOPPING_SELF_HEALING;
                            break;
                        case VERIFY_BACKUPS:
                            status = StateInfo.STATUS.STOPPING_VERIFY_BACKUPS;
                            break;
                        case SPACE_RECLAIM:
                            status = StateInfo.STATUS.STOPPING_SPACE_RECLAIM;
                            // Only a space reclaim records whether the stop is an interruption;
                            // interrupted may be null.
                            updateRepositoryStateRequest.setSpaceReclaimInterrupted(interrupted);
                            break;
                        default:
                            status = null;
                            break;
                    }
                    updateRepositoryStateRequest.setStatus(status);
                    repositoryService.updateRepositoryState(updateRepositoryStateRequest);
                    // The listener is stopped after the state update. The running
                    // doStartMaintenance sees pl.isStopped and ends with a stopped result.
                    operation.getProgressListener().stop(reason);
                } else {
                    throw new BackupServiceException(Lang.get("services.backup.stop.maintenance.impossible"));
                }
            }
            alerter.l7info(Options.prefixedBy(br), "services.backup.stop.maintenance.succeeded");
        } catch (Throwable t) {
            // The failure is logged with the repository prefix and then rethrown wrapped.
            alerter.l7error(Options.prefixedBy(br), "services.backup.stop.maintenance.failed", new Object[]{Utils.getDescription(t)});
            throw new BackupServiceException(t);
        }
    }

    /**
     * Flags are checked in the order self-heal, space reclaim, verification, so a request with
     * several flags gets the first match. A request with none is rejected.
     */
    private BackupService.REPO_ACTION convertRepoActionToMaintenanceAction(StartMaintenanceRequest request) {
        if (request.isSelfHealing()) {
            return BackupService.REPO_ACTION.SELF_HEAL;
        } else if (request.isSpaceReclaim()) {
            return BackupService.REPO_ACTION.SPACE_RECLAIM;
        } else if (request.isVerifyBackups()) {
            return BackupService.REPO_ACTION.VERIFICATION;
        } else {
            throw new FeatureNotSupportedException("unknown maintenance type");
        }
    }

    /**
     * Maps the action to the reason recorded when the repository is detached for maintenance.
     */
    private StateInfo.DETACH_REASON convertRepositoryActionToDetachReason(BackupService.REPO_ACTION action) {
        StateInfo.DETACH_REASON detachReason;
        switch (action) {
            case SELF_HEAL:
                detachReason = StateInfo.DETACH_REASON.SELF_HEAL;
                break;
            case VERIFICATION:
                detachReason = StateInfo.DETACH_REASON.VERIFICATION;
                break;
            case SPACE_RECLAIM:
                detachReason = StateInfo.DETACH_REASON.SPACE_RECLAIM;
                break;
            default:
                throw new FeatureNotSupportedException("action not supported");
        }
        return detachReason;
    }

    /**
     * Maps the action to the reason stored with the exclusive lock taken in run.
     */
    private LockingConstants.LOCK_REASON convertRepoActionToLockReason(BackupService.REPO_ACTION action) {

        LockingConstants.LOCK_REASON lockReason = null;
        switch (action) {
            case SELF_HEAL:
                lockReason = LockingConstants.LOCK_REASON.SELF_HEALING;
                break;
            case VERIFICATION:
                lockReason = LockingConstants.LOCK_REASON.BACKUP_VERIFICATION;
                break;
            case SPACE_RECLAIM:
                lockReason = LockingConstants.LOCK_REASON.SPACE_RECLAIM;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported repository action");
        }
        return lockReason;
    }

    /**
     * Maps the action to the execution type stored with the execution record.
     */
    private MaintenanceExecution.TYPE convertRepoActionToMaintenanceExecution(BackupService.REPO_ACTION action) {
        MaintenanceExecution.TYPE maintenanceType;
        switch (action) {
            case SELF_HEAL:
                maintenanceType = MaintenanceExecution.TYPE.SELF_HEAL;
                break;
            case VERIFICATION:
                maintenanceType = MaintenanceExecution.TYPE.BACKUP_VERIFICATION;
                break;
            case SPACE_RECLAIM:
                maintenanceType = MaintenanceExecution.TYPE.SPACE_RECLAIM;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported repository action");
        }
        return maintenanceType;
    }

    /**
     * Wraps any failure, including an unsupported action, so doStartMaintenance's catch marks the
     * run failed.
     */
    private MaintenanceExecution createExecution(BackupRepository br, BackupService.REPO_ACTION action) throws BackupServiceException {
        try {
            return repositoryMaintenanceExecutionService.createExecution(br, convertRepoActionToMaintenanceExecution(action));
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Accepts null for silent runs. Failures are only logged, so closing the record never replaces
     * the exception or result of the maintenance itself.
     */
    private void finishExecution(MaintenanceExecution execution, MaintenanceExecution.STATE state) {
        if (execution == null) {
            return;
        }
        try {
            repositoryMaintenanceExecutionService.finishExecution(execution, state);
        } catch (RepoMaintenanceExecutionServiceException e) {
            alerter.error(e);
        }
    }
}
