/*
 * Manages bare-metal recovery sessions, from first contact with a target transporter through the
 * background data copy to the final events. `createRecoverySession` checks the transporter and
 * stores a `RecoveryInfo` in the ephemeral store under "BMR". `checkRecoverySession`, `recover`,
 * `stop`, `stopAllRunningRecoverySessionsBySourceRepository` and `removeRecoverySession` then look
 * that record up by session UUID, so a session must be created before any of them can find it.
 * `recover` queues `doRecover`, which runs these steps in order: resource refresh, transporter
 * selection and locking, data copy and log collection. Between steps it checks the session's
 * progress listener for a stop request. Start and completion are reported as events, and any
 * transporter load and resource lock are released at the end.
 */
package com.company.product.hypervisors.physical.bmr.core.operations;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.bmr.core.call.CreateRecoverySessionRequest;
import com.company.product.hypervisors.physical.bmr.core.call.CreateRecoverySessionResponse;
import com.company.product.hypervisors.physical.bmr.core.call.SelectAndLockTransportersResponse;
import com.company.product.hypervisors.physical.bmr.core.call.StartRecoverRequest;
import com.company.product.hypervisors.physical.bmr.core.events.BmrCompletedEvent;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError18;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError19;
import com.company.product.hypervisors.physical.bmr.core.events.BmrStartedEvent;
import com.company.product.hypervisors.physical.bmr.core.listeners.BmrProgressListener;
import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;
import com.company.product.hypervisors.physical.bmr.core.services.exception.BareMetalRecoveryServiceException;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.TransporterVersionService;
import com.company.product.services.transporter.core.call.PingTransporterResponse;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.operation.PingWithKeyResponse;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.NetUtils;
import com.company.product.utils.RenderingUtils;
import com.nakivo.nbr.controller.utils.HashUtils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring singleton; every session's state lives in the ephemeral store rather than in fields, so
 * one instance serves all sessions.
 */
@Component
public class RecoverBmrOperation {

    /**
     * Target of the session log lines and of the start and completion events.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * Holds each session's `RecoveryInfo` under the "BMR" key, indexed by session UUID.
     */
    @Autowired
    private EphemeralDataService ephemeralDataService;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private UserdataSettingsService userdataSettingsService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * The injected operations below are the steps `doRecover` calls one after another.
     */
    @Autowired
    private RefreshResourcesOperation refreshResourcesOperation;

    @Autowired
    private SelectAndLockTransporterOperation selectAndLockTransporterOperation;

    @Autowired
    private RecoveryBackupDataCopyOperation recoveryBackupDataCopyOperation;

    @Autowired
    private CollectBmrTransporterLogsOperation collectBmrTransporterLogsOperation;

    @Autowired
    private BackupService backupService;


    @Autowired
    private GenericResolver gr;

    @Autowired
    private RunAsService runAsService;

    @Autowired
    private AuthenticationInfoService authenticationInfoService;

    /**
     * Used only to set a completed event's progress to 100.
     */
    @Autowired
    private EventService eventService;

    /**
     * Validates the target transporter in two passes before storing a new session. The first ping
     * uses the decoded master password and returns the version, key and fingerprint. The second
     * ping authenticates with that key. Returns a response carrying the session UUID taken from
     * the request, or an incompatibility response when the transporter version is out of range.
     */
    public CreateRecoverySessionResponse createRecoverySession(
        CreateRecoverySessionRequest request) throws BareMetalRecoveryServiceException {

        String sessionUuid = request.getSessionUuid();

        // Port and range come from user settings with shared defaults. Max load is read from
        // system settings with no default given.
        Integer port = userdataSettingsService.getIntegerValue("transporter.port1", CommonConstants.DEFAULT_TRANSPORTER_PORT);
        Integer rangeStart = userdataSettingsService.getIntegerValue("transporter.range1Start", CommonConstants.DEFAULT_TRANSPORTER_RANGE_START);
        Integer rangeEnd = userdataSettingsService.getIntegerValue("transporter.range1End", CommonConstants.DEFAULT_TRANSPORTER_RANGE_END);
        Integer maxLoad = settingsService.getIntegerValue("system.transporter.default.max.onboard.load") ;

        // Only host, address, port range, max load and logging level are set here. Key and
        // fingerprint stay null until the first ping supplies them.
        TransporterHostInfo targetTransporterInfo = new TransporterHostInfo(
            request.getHost(), request.getAddress(), port, rangeStart, rangeEnd, maxLoad,
            TransporterConstants.LOGGING_LEVEL.AUTO, null, null, false,
            null, null, null, false, null);

        try {
            alerter.l7info("physical.bmr.session.start.creating", targetTransporterInfo.getHost(), sessionUuid);


            //pre-connect transporter with user credentials
            String masterPassword = new String(Base64.getDecoder().decode(request.getMasterPassword())).trim();
            // The master password arrives Base64-encoded and is decoded and trimmed before use.
            PingTransporterResponse pingTransporterResponse = transporterService.ping(targetTransporterInfo, masterPassword);
            // CERTIFICATE_NOT_YET_VALID is tolerated so that a transporter whose certificate
            // starts later can still be used. Any other error is logged and thrown, and the catch
            // below rethrows it wrapped.
            if(pingTransporterResponse.getError() != null && pingTransporterResponse.getError() != PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.CERTIFICATE_NOT_YET_VALID){
                alerter.error(pingTransporterResponse.getError().toString());
                throw new BareMetalRecoveryServiceException(pingTransporterResponse.getError().toString());
            }
            // A version that is too old or too new does not raise an error. It returns a response
            // built with true and a localized message naming this machine's hostname, and no
            // session is stored.
            if(TransporterVersionService.isOutdated(pingTransporterResponse.getVersion(), false) ||
               TransporterVersionService.isTooNew(pingTransporterResponse.getVersion()))
            {
                String message = Lang.get("physical.bmr.transporter.version.incompatible", NetUtils.getHostname());
                return new CreateRecoverySessionResponse(true, message);
            }

            // The key is hex-decoded from the ping response. The fingerprint is decoded only when
            // the transporter sent one, otherwise it stays null.
            targetTransporterInfo.setKey(DeployUtils.decodeHex(pingTransporterResponse.getKey()))
                .setFingerprint(pingTransporterResponse.getFingerprint() != null ? HashUtils.decodeFingerprint(pingTransporterResponse.getFingerprint()) : null);
            PingWithKeyResponse pingWithKeyResponse = transporterService.pingWithKey(targetTransporterInfo);
            // The authenticated ping must return OK, or CERTIFICATE_NOT_YET_VALID for the same
            // reason as above. Any other result aborts creation.
            if(pingWithKeyResponse.getResult() != PingWithKeyResponse.RESULT.OK &&
               pingWithKeyResponse.getResult() != PingWithKeyResponse.RESULT.CERTIFICATE_NOT_YET_VALID)
            {
                alerter.error(pingWithKeyResponse.getResult().toString());
                throw new BareMetalRecoveryServiceException(pingWithKeyResponse.getResult().toString());
            }


            // The session starts in CREATED state with the savepoint, backup object and disk
            // mapping from the request. `recover` later overwrites these from its own request.
            RecoveryInfo recoveryInfo = new RecoveryInfo(RecoveryInfo.STATE.CREATED, sessionUuid, targetTransporterInfo);
            recoveryInfo.setSavepointVid(request.getSavepointVid());
            recoveryInfo.setBackupObjectVid(request.getBackupObjectVid());
            recoveryInfo.setDisksMapping(request.getDiskMapping());
            // Stored with a lifetime argument of 10. The callback only logs a timeout message
            // quoting the same 10, and `checkRecoverySession` extends the lifetime on each call.
            ephemeralDataService.store("BMR", sessionUuid, recoveryInfo, 10, input -> alerter.l7info("physical.bmr.session.timeout", sessionUuid, targetTransporterInfo.getHost(), 10));
            alerter.l7info("physical.bmr.session.created", targetTransporterInfo.getHost(), sessionUuid);
            return new CreateRecoverySessionResponse(sessionUuid);

        } catch (TransporterServiceException | BareMetalRecoveryServiceException ex) {
            // Transporter and session errors are logged with host and session, then rethrown as a
            // new exception carrying only the original message.
            alerter.l7error("physical.bmr.session.create.failed", targetTransporterInfo.getHost(), sessionUuid);
            alerter.error(ex);
            throw new BareMetalRecoveryServiceException(ex.getMessage());
        }
    }

    /**
     * Uses `getAndProlong`, so polling this method also keeps the session alive. Returns null and
     * logs when the UUID is unknown or has expired.
     */
    public RecoveryInfo checkRecoverySession(String sessionUuid){
        RecoveryInfo recoveryInfo = ephemeralDataService.getAndProlong("BMR", sessionUuid);
        if(recoveryInfo != null){
            return recoveryInfo;
        } else {
            alerter.l7info("physical.bmr.session.not.exists", sessionUuid);
        }
        return null;
    }

    /**
     * Fills the stored session with the backup object, its name, the savepoint and the disk
     * mapping from the request, then queues `doRecover` and returns without waiting for it.
     */
    public void recover(StartRecoverRequest recoverRequest)
        throws BareMetalRecoveryServiceException {
        try {
            // Uses plain `get`, so starting a recovery does not extend the session lifetime.
            RecoveryInfo recoveryInfo = ephemeralDataService.get("BMR", recoverRequest.getSessionUuid());
            if(recoveryInfo == null){
                String message = Lang.get("physical.bmr.session.is.not.exists", recoverRequest.getSessionUuid());
                throw new BareMetalRecoveryServiceException(message);
            }
            recoveryInfo.setBackupObjectVid(recoverRequest.getBackupObjectVid());
            // `getExisting` is used here while the repository scan uses `InventoryUtils.get` with
            // a null check. Any failure in this block, including the missing-session exception
            // above, is wrapped by the outer catch.
            BackupObject backupObject = InventoryUtils.getExisting(gr, recoverRequest.getBackupObjectVid());
            recoveryInfo.setBackupObjectName(backupObject.getName());
            recoveryInfo.setSavepointVid(recoverRequest.getSavepointVid());
            recoveryInfo.setDisksMapping(recoverRequest.getDisksMapping());

            String name = Lang.get("physical.bmr.task", recoveryInfo.getSessionUuid());
            // Errors inside the queued task are only logged, because the caller has already
            // returned. `doRecover` has sent its FAILED event by then.
            taskExecutorService.queue(name, BasicAccountInfo.create(), (taskFactory) -> {
                try {
                    doRecover(recoveryInfo);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            });
        } catch (Throwable t) {
            throw new BareMetalRecoveryServiceException(t);
        }
    }

    /**
     * Requests a stop through the progress listener. The running `doRecover` notices it at its
     * next `checkStop`, or through the data-copy result. The error-19 event set here becomes the
     * status description of the completion event.
     */
    public void stop(String sessionUuid) {
        alerter.l7info("physical.bmr.session.is.stop", sessionUuid);
        RecoveryInfo recoveryInfo = ephemeralDataService.get("BMR", sessionUuid);
        recoveryInfo.getProgressListener().getProgressListener().stop();
        recoveryInfo.setLastEvent(new BmrEventError19(getCurrentUser()));
    }

    /**
     * Stops every running session whose data comes from repository `br`, then blocks while they
     * wind down. Sessions that are not running, or whose backup object no longer resolves, are
     * skipped.
     */
    public void stopAllRunningRecoverySessionsBySourceRepository(BackupRepository br, BackupService.REPO_ACTION action) throws JobServiceException {
        List<RecoveryInfo> recoveryInfos = ephemeralDataService.getAll("BMR");
        if (recoveryInfos == null || recoveryInfos.isEmpty()){
            return;
        }
        List<RecoveryInfo> runningBmr = new ArrayList<>();
        for (RecoveryInfo recoveryInfo : recoveryInfos){
            if (recoveryInfo.isRunning()){
                BackupObject backupObject = InventoryUtils.get(gr, recoveryInfo.getBackupObjectVid());
                if (backupObject != null){
                    // For a federated repository the backup object's repository is not where the
                    // data is. The savepoint's actual repository is compared instead.
                    BackupRepository bmrRepository = gr.reattach(backupObject.getRepository());

                    if (bmrRepository.isFederatedRepository()) {
                        Savepoint savepoint = InventoryUtils.get(gr, recoveryInfo.getSavepointVid());
                        bmrRepository = gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
                    }

                    // Repositories match by id. The error-18 event records which repository and
                    // action caused the stop, and it is later used as the completion description.
                    if (br.getId().equals(bmrRepository.getId())) {
                        recoveryInfo.getProgressListener().getProgressListener().stop();
                        recoveryInfo.setLastEvent(new BmrEventError18(br, action));
                        runningBmr.add(recoveryInfo);
                    }
                }
            }
        }

        // wait for the stopped sessions to finish, polling every 5 seconds
        if(!runningBmr.isEmpty()) {
            // Polls up to 60 times with a 5000 ms sleep between polls. For example, if sessions
            // never stop, the loop sleeps 60 times, about 300 seconds, and then returns without
            // raising an error.
            boolean stoppedAll = false;
            int retryNumber = 0;
            while(retryNumber<60) {
                int runningCount = 0;
                for (RecoveryInfo bmr : runningBmr) {
                    if (bmr.isRunning()) {
                        runningCount++;
                    }
                }
                // Exits as soon as none of the stopped sessions reports running. On the first pass
                // this happens before any sleep.
                if (runningCount == 0) {
                    //Stopping job succeeded
                    stoppedAll = true;
                    break;
                }
                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early and is reported as a `JobServiceException`.
                    throw new JobServiceException(e);
                }
                retryNumber++;
            }
        }
    }

    /**
     * Removes the session from the ephemeral store. A task already running keeps its own reference
     * to the `RecoveryInfo`.
     */
    public void removeRecoverySession(String sessionUuid){
        alerter.l7info("physical.bmr.session.is.removing", sessionUuid);
        ephemeralDataService.reclaim("BMR", sessionUuid);
    }

    /**
     * Runs one recovery on a task-executor thread. Each run gets a fresh operation UUID that ties
     * its start and completion events together. Every exit path releases whatever the
     * select-and-lock step acquired.
     */
    private void doRecover(RecoveryInfo recoveryInfo)
        throws BareMetalRecoveryServiceException {

        BasicAccountInfo accountInfo = BasicAccountInfo.create();
        String operationUuid = UUID.randomUUID().toString();
        SelectAndLockTransportersResponse selectAndLockTransportersResponse = null;
        try {
            // The listener spans 0 to 100. It is stored on the session so that `stop` and the
            // repository scan can reach it, and `checkStop` reads its stopped flag.
            BmrProgressListener processListener = new BmrProgressListener(
                alerter, runAsService, recoveryInfo.getSessionUuid(), recoveryInfo.getBackupObjectName(),
                recoveryInfo.getTransporterHostInfo().getName(), accountInfo, ProgressListener.create(0, 100, null));
            recoveryInfo.setProgressListener(processListener);

            notifyOnStart(operationUuid, recoveryInfo);

            refreshResourcesOperation.run(recoveryInfo);
            // Stop checks come after each preparation step. A stop sends a STOPPED completion and
            // returns normally, and the finally block still releases the load and lock.
            if (checkStop(recoveryInfo, operationUuid)) return;

            selectAndLockTransportersResponse = selectAndLockTransporterOperation.run(recoveryInfo);
            if (checkStop(recoveryInfo, operationUuid)) return;
            // A failed selection is thrown here and reported as FAILED by the catch below.
            if(!selectAndLockTransportersResponse.isSuccess()) {
                throw new BareMetalRecoveryServiceException(Lang.get("physical.bmr.session.is.failed", recoveryInfo.getSessionUuid()));
            }

            RunJobObjectActionResponse dataCopyResult = recoveryBackupDataCopyOperation.run(recoveryInfo, selectAndLockTransportersResponse);
            // Logs are collected before the copy result is checked, so they are gathered for both
            // successful and failed copies.
            collectBmrTransporterLogsOperation.run(recoveryInfo);
            // A stopped copy is not an error. Its STOPPED result is passed to `notifyOnComplete`
            // on the next line along with OK.
            if (!dataCopyResult.isOk() && !dataCopyResult.isStopped()) {
                throw new BareMetalRecoveryServiceException(Lang.get("physical.bmr.session.is.failed", recoveryInfo.getSessionUuid()));
            }
            notifyOnComplete(operationUuid, recoveryInfo, dataCopyResult.getResult(),null);
        } catch (Throwable t) {
            // Any failure, including the two thrown above, is reported as FAILED with the
            // throwable's message as a fallback description, then rethrown wrapped.
            notifyOnComplete(operationUuid, recoveryInfo, JobObjectRunStrategy.ACTION_RESULT.FAILED,t);
            throw new BareMetalRecoveryServiceException(t);
        } finally {
            // The response is null if the failure happened before selection. Load and lock are
            // released separately because either may be absent.
            if(selectAndLockTransportersResponse != null) {
                if(selectAndLockTransportersResponse.getLoadRequestId() != null) {
                    transporterService.removeTransporterLoad(new RemoveTransporterLoadRequest(selectAndLockTransportersResponse.getLoadRequestId()));
                    alerter.l7info("physical.bmr.transporter.load.removed", recoveryInfo.getSessionUuid(), selectAndLockTransportersResponse.getLoadRequestId());
                }
                if(selectAndLockTransportersResponse.getLockContainer() != null) {
                    backupService.unlockBackupResources(selectAndLockTransportersResponse.getLockContainer());
                }
            }
        }
    }

    /**
     * Marks the session RUNNING and records the start time that `notifyOnComplete` measures from.
     * Any error here is logged and swallowed, so the recovery continues.
     */
    private void notifyOnStart(String operationUuid, RecoveryInfo recoveryInfo) {
        try {
            recoveryInfo.setState(RecoveryInfo.STATE.RUNNING);
            recoveryInfo.setExecutionStartTime(DatetimeUtils.getCurrentDatetime());
            alerter.eventInfo(EventConstants.SOURCE.JOB_EXECUTION,
                    new BmrStartedEvent(
                    operationUuid, recoveryInfo.getSessionUuid(), recoveryInfo.getBackupObjectName(),
                    recoveryInfo.getTransporterHostInfo().getHost(), getCurrentUser(), AbstractRequest.INITIATOR.USER)
            );

        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Maps the step result to a session state and an event status: OK gives SUCCEEDED and
     * COMPLETED, FAILED gives FAILED, STOPPED gives STOPPED. All errors, including the
     * unsupported-result exception, are logged and swallowed, so no completion event is sent in
     * that case.
     */
    private void notifyOnComplete(String operationUuid, RecoveryInfo recoveryInfo, JobObjectRunStrategy.ACTION_RESULT result, Throwable throwable) {
        try {
            PhysicalConstants.OPERATION_STATUS status;
            switch (result) {
                case OK: {
                    recoveryInfo.setState(RecoveryInfo.STATE.SUCCEEDED);
                    status = PhysicalConstants.OPERATION_STATUS.COMPLETED;
                }; break;
                case FAILED: {
                    recoveryInfo.setState(RecoveryInfo.STATE.FAILED);
                    status = PhysicalConstants.OPERATION_STATUS.FAILED;
                }; break;
                case STOPPED: {
                    recoveryInfo.setState(RecoveryInfo.STATE.STOPPED);
                    status = PhysicalConstants.OPERATION_STATUS.STOPPED;
                }; break;
                default: {
                    throw new FeatureNotSupportedException("unsupported status: " + result);
                }
            }

            recoveryInfo.setExecutionEndTime(DatetimeUtils.getCurrentDatetime());

            // The last event set by `stop` or the repository scan takes priority. The throwable's
            // message is used only when there is no last event, or its description is empty.
            String statusDesc = recoveryInfo.getLastEvent() != null ?
                recoveryInfo.getLastEvent().getDescription() : "";
            if (statusDesc.equals("") && throwable != null) {
                statusDesc = throwable.getMessage();
            }
            // For example, a start time of 10:00:00 and an end time of 10:02:05 give 125 seconds,
            // which `prettySeconds` then formats.
            String timeSpent = RenderingUtils.prettySeconds(
                Seconds.secondsBetween(recoveryInfo.getExecutionStartTime(),recoveryInfo.getExecutionEndTime()).getSeconds()
            );
            // Failures go out as error events. Completed and stopped runs go out as info events.
            if (status == PhysicalConstants.OPERATION_STATUS.FAILED) {
                alerter.eventError(EventConstants.SOURCE.JOB_EXECUTION,
                        new BmrCompletedEvent(
                                operationUuid, recoveryInfo.getSessionUuid(), recoveryInfo.getBackupObjectName(),
                                recoveryInfo.getTransporterHostInfo().getHost(), statusDesc, getCurrentUser(),
                                timeSpent, status, AbstractRequest.INITIATOR.USER)
                );
            } else {
                Event event =  alerter.eventInfo(EventConstants.SOURCE.JOB_EXECUTION,
                        new BmrCompletedEvent(
                                operationUuid, recoveryInfo.getSessionUuid(), recoveryInfo.getBackupObjectName(),
                                recoveryInfo.getTransporterHostInfo().getHost(), statusDesc, getCurrentUser(),
                                timeSpent, status, AbstractRequest.INITIATOR.USER)
                );
                // Only a completed run has its event progress set to 100, with no new description.
                if(status == PhysicalConstants.OPERATION_STATUS.COMPLETED){
                    eventService.updateProgressAndDescription(event, 100, null);

                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Returns true when a stop was requested, after sending the STOPPED completion, so the caller
     * only needs to return.
     */
    private boolean checkStop(RecoveryInfo recoveryInfo, String operationUuid) {
        BmrProgressListener progressListener = recoveryInfo.getProgressListener();
        if (progressListener.getProgressListener().isStopped()) {
            notifyOnComplete(operationUuid, recoveryInfo, JobObjectRunStrategy.ACTION_RESULT.STOPPED , null);
            return true;
        }
        return false;
    }

    /**
     * Returns the logged-in user's name, or an empty string when there is no user info, for use in
     * events.
     */
    private String getCurrentUser() {
        UserInfo userInfo = authenticationInfoService.getLoggedUserInfoCurrent();
        return userInfo != null ? userInfo.getName() : "";
    }
}
