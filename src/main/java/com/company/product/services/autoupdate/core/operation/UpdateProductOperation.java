/*
 * Runs a full product self-update and records its progress and failures in the auto-update state.
 * The run checks the license and maintenance, then switches state to UPDATING_PRODUCT under the
 * shared LOCK and checks free space. It then stops all operations and jobs, optionally takes a
 * self-backup, shuts down MSP in multitenant mode, and checks the installer found in the relative
 * "updates" folder. Finally it launches the OS-specific updater and polls until the auto-update
 * service stops. Every failure except interruption is reported through failToUpdateProduct and
 * rethrown as AutoUpdateServiceException; cleanUp and dumpLog use the same Windows/Linux updater
 * choice.
 */
package com.company.product.services.autoupdate.core.operation;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.autoupdate.core.AutoUpdateService;
import com.company.product.services.autoupdate.core.AutoUpdateServiceException;
import com.company.product.services.autoupdate.core.dto.AutoUpdateState;
import com.company.product.services.autoupdate.core.event.EventError243;
import com.company.product.services.autoupdate.core.event.UpdateProductStartedEvent;
import com.company.product.services.autoupdate.core.updater.UpdaterService;
import com.company.product.services.autoupdate.execution.AutoUpdateExecutionService;
import com.company.product.services.autoupdate.execution.model.AutoUpdateExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.msp.msp.core.MspConnectionService;
import com.company.product.services.msp.msp.core.call.MSPConnectionRequest;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.selfbackup.core.call.StartBackupSystemRequest;
import com.company.product.services.selfbackup.core.dto.SelfBackupState;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.maintenance.core.MaintenanceWatchdog;
import com.company.product.services.util.operation.call.StopAllResponse;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.OsUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.certificate.CertificateUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class UpdateProductOperation extends AbstractOperation {

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private AutoUpdateService autoUpdateService;

    @Autowired
    private AutoUpdateExecutionService autoUpdateExecutionService;

    @Autowired
    private SelfBackupService selfBackupService;

    @Autowired
    @Qualifier("WindowsUpdaterService")
    private UpdaterService windowsUpdaterService;

    @Autowired
    @Qualifier("LinuxUpdaterService")
    private UpdaterService linuxUpdaterService;

    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private MspConnectionService mspConnectionService;

    @Autowired
    private JobExecutionService jobExecutionService;

    /**
     * Milliseconds: 5 * 60 * 1000 = 300000, used as the wait both for stopping operations (per
     * tenant in multitenant mode) and for stopping jobs.
     */
    private final static int TIMEOUT_WAIT_ACTIVITIES_SHUTDOWN = 5 * 60 * 1000; // 5 minutes

    /**
     * Minutes, turned into milliseconds when the wait deadline is computed: 4 * 60 * 1000 =
     * 240000.
     */
    private final static int UPDATE_PRODUCT_STOP_SERVICE_TIMEOUT = 4; // 4 minutes

    /**
     * Seconds, multiplied by 1000 before sleeping, so the updater starts 30000 ms after the
     * execution is started.
     */
    private final static int UPDATE_PRODUCT_START_DELAY = 30; // 30 seconds

    /**
     * Steps run strictly in order, and each check throws before anything irreversible happens.
     * Because the license and maintenance checks sit inside the try, even a refusal reaches the
     * catch and marks the update as failed.
     */
    public void run(AbstractRequest.INITIATOR initiator) throws AutoUpdateServiceException, InterruptedException {

        String failureReason = null;

        UpdaterService updaterService = OsUtils.isWindows() ? windowsUpdaterService : linuxUpdaterService;

        try {

            boolean canUse = licensingService.canDo(LicensingConstants.PROPERTY.SYS_CAN_USE_AUTO_UPDATE, false);
            if (!canUse) {
                throw new AutoUpdateServiceException(Lang.get("autoupdate.feature.is.prohibited.by.license", new Object[]{}));
            }

            boolean maintenanceHasEnded = licensingService.isMaintenanceHasEnded();
            if (maintenanceHasEnded) {
                throw new AutoUpdateServiceException(Lang.get("autoupdate.maintenace.ended.note", new Object[]{VersionService.getProductVersion().getSalesEmail()}));
            }

            // The validity check and the switch to UPDATING_PRODUCT are made under the same lock,
            // so other code synchronized on LOCK cannot see or create a conflicting state between
            // them.
            synchronized (LOCK) {
                ensureValidStateForCreate();

                // update the state
                autoUpdateService.updateState(AutoUpdateState.STATE.UPDATING_PRODUCT, null, null);

                // clear schedule
                autoUpdateService.clearAutoUpdateSchedule();
            }

            // check free space
            File folder = new File("updates");
            // Checks the same relative "updates" folder that getAutoUpdaterFile later reads the
            // installer from.
            checkFreeSpace(folder);

            // log the user updating the product
            User user = authenticationService.getLoggedUser();
            alerter.eventInfo(EventConstants.SOURCE.AUTO_UPDATE, new UpdateProductStartedEvent(initiator, user));

            // begin to stop all operations
            alerter.l7info("autoupdate.begin.stop.all.activities", new Object[]{});

            // create the execution
            AutoUpdateExecution execution = autoUpdateExecutionService.createExecution();

            // update the state
            autoUpdateService.setUpdatingState(AutoUpdateState.UPDATING_STATE.STOP_RUNNING_ACTIVITIES);

            // shutdown all running operations
            boolean isStopAll = stopAllRunningOperations();

            // stop all running jobs
            if (isStopAll) {
                // Runs only when all operations stopped, so a failure in either step gives the
                // same "cannot stop all activities" error below.
                isStopAll = jobExecutionService.stopAll(TIMEOUT_WAIT_ACTIVITIES_SHUTDOWN, JobRunTask.STOP_REASON.PRODUCT_UPDATE, Lang.get("autoupdate.begin.stop.reason", new Object[]{}));
            }

            if (!isStopAll) {
                throw new AutoUpdateServiceException(Lang.get("autoupdate.cannot.stop.all.activities", new Object[]{}));
            }

            alerter.l7info("autoupdate.stopped.all.activities.successfully", new Object[]{});

            // run self-backup
            boolean isSelfBackupSucceeded = checkAndRunSelfBackup();

            // check if we can continue to installment
            if (!isSelfBackupSucceeded) {
                // A failed self-backup is tolerated only when the setting is true; its default is
                // false, so by default the update aborts.
                boolean continueWhenSelfBackupFailed = continueWhenSelfBackupFailed();
                if (!continueWhenSelfBackupFailed) {
                    throw new AutoUpdateServiceException(Lang.get("autoupdate.operation.update.product.selfbackup.failed", new Object[]{}));
                }
            }

            // shutdown msp
            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                // Only in multitenant mode, where checkAndRunSelfBackup skips the backup and
                // reports success.
                boolean shutdownMSP = mspConnectionService.shutdown(MSPConnectionRequest.MSPInstallmentType.UPDATE);
                if (!shutdownMSP) {
                    throw new AutoUpdateServiceException(Lang.get("autoupdate.operation.update.product.shutdown.msp.failed", new Object[]{}));
                }
            }


            // update the state
            autoUpdateService.setUpdatingState(AutoUpdateState.UPDATING_STATE.EXECUTE_UPDATER_SCRIPT);

            // find the updater file
            File updaterFile = getAutoUpdaterFile();
            // Null when the folder is missing, unreadable or empty.
            if (updaterFile == null) {
                throw new AutoUpdateServiceException(Lang.get("autoupdate.operation.update.product.cannot.find.installer", new Object[]{}));
            }

            // check the digital signature
            boolean isSignatureOk = checkDigitalSignature(updaterFile);
            // Always true off Windows, because checkDigitalSignature only verifies there.
            if (!isSignatureOk) {
                throw new AutoUpdateServiceException(Lang.get("autoupdate.operation.update.product.digital.signature.invalid", new Object[]{}));
            }

            // check if there any new object is blocked
            autoUpdateService.checkNewObjectsBlockedByAutoUpdate();

            // start the execution
            autoUpdateExecutionService.startExecution(execution);

            // delay before starting the update
            Thread.sleep(UPDATE_PRODUCT_START_DELAY * 1000);

            // doing update
            updaterService.upgrade(updaterFile);

            // wait for the service to stop
            DateTime endTime = DatetimeUtils.getCurrentDatetime().plus(UPDATE_PRODUCT_STOP_SERVICE_TIMEOUT * 60 * 1000);
            // Polls once a second until the service reports it is no longer running or 240000 ms
            // have passed. For example, a service that never stops is checked about 240 times
            // before the loop ends.
            while (autoUpdateService.isAutoUpdateRunning() && DatetimeUtils.getCurrentDatetime().isBefore(endTime)) {
                Thread.sleep(1000);
            }

            // If the service is still running after the deadline, the updater log is dumped, the
            // state becomes UPDATE_PRODUCT_FAILED and an alarm is raised. No exception is thrown,
            // so run returns normally.
            if (autoUpdateService.isAutoUpdateRunning()) {
                dumpLog();
                failureReason = Lang.get("autoupdate.operation.update.product.cannot.stop.service", new Object[]{});
                autoUpdateService.updateState(AutoUpdateState.STATE.UPDATE_PRODUCT_FAILED, failureReason, null);
                alerter.alarmError(EventConstants.SOURCE.AUTO_UPDATE, new EventError243());
            }

        } catch (InterruptedException ie) {
            // Interruption is passed on as is, without recording a failure state.
            throw ie;
        } catch (Throwable t) {

            // When free space is low, a fixed reason is stored with false as the second argument.
            // Otherwise the reason comes from getDescription and true is passed.
            if (!MaintenanceWatchdog.isApplicationHasEnoughFreeSpace()) {
                failureReason = "No space left on device";
                autoUpdateService.failToUpdateProduct(failureReason, false);
            } else {
                failureReason = getDescription(t);
                autoUpdateService.failToUpdateProduct(failureReason, true);
            }

            // The original throwable is wrapped, so callers always receive
            // AutoUpdateServiceException, even for errors that were already of that type.
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Returns the first entry that File.listFiles reports, which may also be a subdirectory;
     * listFiles gives no defined order.
     */
    private File getAutoUpdaterFile() {
        File dir = new File("updates");
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return null;
        }

        return files[0];
    }

    private boolean continueWhenSelfBackupFailed() {
        // The setting defaults to false when it is absent.
        return settingsService.getBooleanValue("system.auto.update.continue.when.selfbackup.failed", false);
    }

    /**
     * On Windows, verifies the installer's signature against the common name and organization
     * taken from the product version. Any exception is logged and turned into false, so signature
     * problems never propagate.
     */
    private boolean checkDigitalSignature(File updaterFile) {

        if (OsUtils.isWindows()) {
            try {

                // check the digital signature
                ProductVersion productVersion = VersionService.getProductVersion();
                String cn = productVersion.getDigitalSignatureCommonName();
                String o = productVersion.getDigitalSignatureOrganization();
                CertificateUtils.checkDigitalSignature(updaterFile, cn, o);

            } catch (Throwable t) {
                alerter.error(t);
                return false;
            }
        }

        return true;
    }

    private boolean checkAndRunSelfBackup() {
        try {

            // Each skip path returns true, because a backup that is not required counts as
            // success: no license right, multitenant mode, or no targets.
            boolean selfBackupCanStart = licensingService.canDo(LicensingConstants.PROPERTY.SELF_BACKUP_CAN_START, false);
            if (!selfBackupCanStart) {
                return true;
            }

            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                return true;
            }

            // update the state
            autoUpdateService.setUpdatingState(AutoUpdateState.UPDATING_STATE.RUN_SELF_BACKUP);

            // get all targets
            List<BackupRepository> brList = selfBackupService.getSelfBackupTargets();
            if (brList.isEmpty()) {
                return true;
            }

            // get the encryption password id
            Long protectionPasswordId = selfBackupService.getSelfBackupOptions().getEncryptionPasswordId();

            // build the request to start to backup
            StartBackupSystemRequest request = new StartBackupSystemRequest(brList, protectionPasswordId);
            // The request is synchronous, so the state read right after startBackupSystem reflects
            // the finished backup rather than one still running.
            request.setAsync(false).setInitiator(AbstractRequest.INITIATOR.USER);

            // start it
            selfBackupService.startBackupSystem(request);

            SelfBackupState selfBackupState = selfBackupService.getStateCopy();

            // Only SUCCEEDED counts as success; any other final state makes run consult
            // continueWhenSelfBackupFailed.
            return selfBackupState.getState() == SelfBackupState.STATE.SUCCEEDED;

        } catch (Throwable t) {
            // Any error is logged and reported as a failed backup instead of aborting run
            // directly.
            alerter.error(t);
            return false;
        }
    }

    /**
     * In multitenant mode, stops operations for each enabled local tenant while running as that
     * tenant. It returns false at the first tenant that fails, leaving later tenants untouched.
     * Without multitenancy it makes one stopAll call.
     */
    private boolean stopAllRunningOperations() throws Exception {

        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {

            Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalTenants();
            for (final String tid : enabledTenants.keySet()) {

                // Tenants returned by getEnabledLocalTenants are checked again with the static
                // isEnabled, and those not enabled are skipped.
                if (!MultitenancyInfoService.isEnabled(tid)) {
                    continue;
                }

                boolean result = new RunAsClosure() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public <T> T execute() throws Exception {
                        StopAllResponse response = operationService.stopAll(TIMEOUT_WAIT_ACTIVITIES_SHUTDOWN);
                        // The success flag is boxed into the generic return type and unboxed into
                        // result; a null result would fail on unboxing.
                        return (T) Boolean.valueOf(response.isSuccess());
                    }
                }.runAs(tid);

                // if it fails, no need to continue
                if (!result) {
                    return result;
                }
            }
            return true;

        } else {
            StopAllResponse response = operationService.stopAll(TIMEOUT_WAIT_ACTIVITIES_SHUTDOWN);
            return response.isSuccess();
        }
    }

    /**
     * Delegates to the updater for the current OS, the same choice run makes.
     */
    public void cleanUp() {
        UpdaterService updaterService = OsUtils.isWindows() ? windowsUpdaterService : linuxUpdaterService;
        updaterService.cleanup();
    }

    /**
     * Also called by run when the service does not stop within the timeout.
     */
    public void dumpLog() {
        UpdaterService updaterService = OsUtils.isWindows() ? windowsUpdaterService : linuxUpdaterService;
        updaterService.dumpLog();
    }

    /**
     * If the root cause is an AutoUpdateServiceException, its message is used, or "N/A" when that
     * message is null. Otherwise Utils.getDescription is applied to the original throwable, not to
     * its root cause.
     */
    private String getDescription(Throwable throwable) {

        Throwable rc = Utils.getRootCause(throwable);

        // set the failure reason
        String failureReason;

        if (rc instanceof AutoUpdateServiceException) {
            failureReason = rc.getMessage() != null ? rc.getMessage() : "N/A";
        } else {
            failureReason = Utils.getDescription(throwable);
        }

        return failureReason;
    }
}
