/*
 * Runs the product's auto-update: checking for a new version, downloading the installer, updating
 * the product, and then updating remote transporter hosts. One static AutoUpdateState, guarded by
 * STATE_LOCK, is shared by every caller and queued task. Each change goes through updateState,
 * which persists the state name through saveState, while loadState rebuilds the rest from the last
 * AutoUpdateExecution. Public start methods either run an operation inline or queue it on
 * TaskExecutorService and report back through the request's success or failure callbacks. At
 * startup, handleAutoUpdateStateOnStart compares the running version with the expected one and
 * resumes, fails, resets or reloads the schedule.
 */
package com.company.product.services.autoupdate.core;

import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.autoupdate.core.call.ApplyScheduleSettingsRequest;
import com.company.product.services.autoupdate.core.call.StartDownloadInstallerRequest;
import com.company.product.services.autoupdate.core.call.StartFullAutoUpdateRequest;
import com.company.product.services.autoupdate.core.call.StartUpdateProductAndTransportersRequest;
import com.company.product.services.autoupdate.core.call.StartUpdateRemoteTransportersRequest;
import com.company.product.services.autoupdate.core.dto.AutoUpdateState;
import com.company.product.services.autoupdate.core.dto.PreCheckAutoUpdateResponse;
import com.company.product.services.autoupdate.core.event.AutoUpdateCancelledEvent;
import com.company.product.services.autoupdate.core.event.AutoUpdateFinishedEvent;
import com.company.product.services.autoupdate.core.event.DatabaseCleanupFailedEvent;
import com.company.product.services.autoupdate.core.event.EventError225;
import com.company.product.services.autoupdate.core.event.EventError226;
import com.company.product.services.autoupdate.core.event.EventError235;
import com.company.product.services.autoupdate.core.event.UpdateProductFailedEvent;
import com.company.product.services.autoupdate.core.event.UpdateProductRescheduledEvent;
import com.company.product.services.autoupdate.core.event.UpdateProductScheduledEvent;
import com.company.product.services.autoupdate.core.integration.AutoupdateScheduledOperationManagementIntegration;
import com.company.product.services.autoupdate.core.operation.DownloadInstallerOperation;
import com.company.product.services.autoupdate.core.operation.ReloadUpdateScheduleOperation;
import com.company.product.services.autoupdate.core.operation.UpdateProductOperation;
import com.company.product.services.autoupdate.core.operation.UpdateRemoteTransportersOperation;
import com.company.product.services.autoupdate.execution.AutoUpdateExecutionService;
import com.company.product.services.autoupdate.execution.model.AutoUpdateExecution;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.home.updateCheck.core.UpdateCheckService;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.notification.message.core.MessageNotificationSettingsResolver;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.updater.ProductUpdater;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.NetUtils;
import com.company.product.utils.OsUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Instance fields are injected, but the state, its lock, the server-check flag and the OS cache
 * are static, so they are shared by every instance in the JVM.
 */
@Service
public class AutoUpdateService {

    /**
     * Receives logs, localized info messages, events and alarms for the whole service; the
     * qualifier selects the auto-update alerter bean.
     */
    @Autowired
    @Qualifier("AlerterAutoUpdate")
    private Alerter alerter;

    /**
     * Runs the closures for async requests, the delayed resume task and the cleanup task.
     */
    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private DownloadInstallerOperation downloadInstallerOperation;

    @Autowired
    private UpdateProductOperation updateProductOperation;

    @Autowired
    private UpdateRemoteTransportersOperation updateRemoteTransportersOperation;

    /**
     * Backing store for the persisted keys read and written here: state, expected version, last
     * check result and the schedule settings.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private ReloadUpdateScheduleOperation reloadUpdateScheduleOperation;

    /**
     * Keeps execution records; the last execution supplies durations, failure reasons and
     * transporter counts.
     */
    @Autowired
    private AutoUpdateExecutionService autoUpdateExecutionService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    IntegrationLocatorService integrationLocatorService;

    @Autowired
    protected GenericResolver gr;

    /**
     * Used only on shutdown to record the skip flag when the service stops mid-update.
     */
    @Autowired
    private UserdataSettingsService userdataSettingsService;

    /**
     * Supplies the fallback recipient list when no user email is found.
     */
    @Autowired
    private MessageNotificationSettingsResolver messageNotificationSettingsResolver;

    @Autowired
    private BackupService backupService;

    @Autowired
    private UpdateCheckService updateCheckService;

    /**
     * Created in init and used only by checkOnlineSourceHandshake.
     */
    private CloseableHttpClient httpClient;

    /**
     * Serializes the update-check response into the last-check setting.
     */
    private static final Gson gson = SerializationUtils.createGsonSerializer().create();

    /**
     * Single in-memory state object; every read and write below takes STATE_LOCK, and getStateCopy
     * hands out snapshots.
     */
    private final static AutoUpdateState AUTO_UPDATE_STATE = new AutoUpdateState();

    /**
     * Monitor guarding AUTO_UPDATE_STATE; Java monitors are reentrant, so code holding it may call
     * updateState and saveState, which take it again.
     */
    private final static Object STATE_LOCK = new Object();

    /**
     * Set to true when checkUpdate fails and back to false after a successful check.
     */
    private static boolean checkUpdateByServerFailed = false;

    /**
     * Cached result of isSupportCurrentOS; null means not yet computed.
     */
    private static volatile Boolean osSupported;

    /**
     * Delay before the queued remote-transporter task in resumeUpdating starts.
     */
    private final static int UPDATE_TRANSPORTERS_DELAY = 15;  // seconds

    /**
     * Poll interval used by stopAll while waiting for the running operation to leave a running
     * state.
     */
    private final static int RETRY_DELAY_WAIT_AUTO_UPDATE_STOP = 500;  // milliseconds
    /**
     * Together with the retry delay this gives stopAll 180000 / 500 = 360 as its poll limit.
     */
    private final static int TIMEOUT_WAIT_AUTO_UPDATE_STOP = 180000; // milliseconds

    /**
     * Marker searched for in the installer dump log; when found it maps the failure to a localized
     * mount-folder message.
     */
    private static final String MOUNT_FOLDER_NOT_EMPTY = "Mount point(s) detected in \"bh-mount\" directory";
    /**
     * Both a marker searched for in failure texts and the normalized reason that getFailureReason
     * returns for disk-space failures.
     */
    public static final String NO_SPACE_LEFT_ON_DEVICE = "No space left on device";
    /**
     * Alternative disk-space wording; getFailureReason maps it to NO_SPACE_LEFT_ON_DEVICE.
     */
    private static final String NO_SPACE_LEFT_ON_DISK = "not enough space on the disk";

    /**
     * Builds the default HttpClient once the bean is constructed, so it exists before any
     * handshake check.
     */
    @PostConstruct
    public void init() throws Exception {
        // supports both plain http and https response
        httpClient = HttpClients.createDefault();
    }

    /**
     * Runs on bean shutdown. If the product update is still in progress, it stores the setting
     * transporter.skip.upgrade.on.start as true. Errors are only logged, so shutdown goes on.
     */
    @PreDestroy
    private void destroy() {
        try {
            if (AutoUpdateState.STATE.UPDATING_PRODUCT.equals(AUTO_UPDATE_STATE.getState())) {
                userdataSettingsService.addSetting("transporter.skip.upgrade.on.start", Boolean.TRUE.toString());
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Queries the update server only while no auto-update is active, meaning the state is ABSENT,
     * and stores the response as JSON. Any failure clears that setting, raises the failed flag and
     * is rethrown wrapped.
     */
    @RunAsMasterTenant
    public void checkUpdate() throws AutoUpdateServiceException {
        try {
            AutoUpdateState.STATE state = getStateCopy().getState();

            if (AutoUpdateState.STATE.ABSENT.equals(state)) {
                ProductUpdateCheckResponse updateCheckResponse = updateCheckService.readProductUpdateInfo(false);

                settingsService.setValues(
                        "system.product.update.last.check", gson.toJson(updateCheckResponse));

                setCheckUpdateByServerFailed(false);
            }
        } catch (Throwable t) {
            try {
                // Clears the stored result so that no earlier check result remains after a failed
                // check.
                settingsService.setValue("system.product.update.last.check", null);
                setCheckUpdateByServerFailed(true);
            } catch (SettingServiceException sse) {
                alerter.error(sse);
            }

            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Downloads the installer and then updates the product. In async mode both steps run in one
     * queued task. If the progress listener reports a stop after the download, the product update
     * is skipped and the request receives neither callback.
     */
    @RunAsMasterTenant
    public void startFullAutoUpdate(final StartFullAutoUpdateRequest request) throws AutoUpdateServiceException {
        try {
            if (request.isAsync()) {
                enqueue(
                        "autoupdate.start.full.auto.update.task",
                        factory -> {
                            try {
                                downloadInstallerOperation.run();

                                // A stop requested through stopAll during the download shows up
                                // here, read from a fresh snapshot of the shared state.
                                boolean isStopped = getStateCopy().getProgressListener().isStopped();

                                if (!isStopped) {
                                    try {
                                        // UpdateProductOperation signals the product restart with
                                        // InterruptedException, so the catch below is the success
                                        // path.
                                        updateProductOperation.run(request.getInitiator());
                                    } catch (InterruptedException ie) {
                                        request.success();
                                        alerter.l7info("autoupdate.restarting.product");
                                    }
                                }
                            } catch (Throwable t) {
                                request.failure(t);
                            }
                        });
            } else {
                // Synchronous path: any failure from either step reaches the outer catch and is
                // rethrown as AutoUpdateServiceException.
                downloadInstallerOperation.run();

                try {
                    updateProductOperation.run(request.getInitiator());
                } catch (InterruptedException ie) {
                    alerter.l7info("autoupdate.restarting.product");
                }
            }
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Only downloads the installer; in async mode the request is told success or failure from
     * inside the queued task.
     */
    @RunAsMasterTenant
    public void startDownloadInstaller(final StartDownloadInstallerRequest request) throws AutoUpdateServiceException {
        try {
            if (request.isAsync()) {
                enqueue(
                        "autoupdate.start.download.installer.task",
                        factory -> {
                            try {
                                downloadInstallerOperation.run();
                                request.success();
                            } catch (Throwable t) {
                                request.failure(t);
                            }
                        }
                );
            } else {
                downloadInstallerOperation.run();
            }
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Despite the name, it runs only UpdateProductOperation. InterruptedException marks the
     * product restart, and in async mode that is the only case that calls request.success.
     */
    @RunAsMasterTenant
    public void startUpdateProductAndTransporters(final StartUpdateProductAndTransportersRequest request)
            throws AutoUpdateServiceException {
        try {
            if (request.isAsync()) {
                enqueue(
                        "autoupdate.start.update.product.and.transporters.task",
                        factory -> {
                            try {
                                try {
                                    updateProductOperation.run(request.getInitiator());
                                } catch (InterruptedException ie) {
                                    request.success();
                                    alerter.l7info("autoupdate.restarting.product");
                                }
                            } catch (Throwable t) {
                                request.failure(t);
                            }
                        }
                );
            } else {
                try {
                    updateProductOperation.run(request.getInitiator());
                } catch (InterruptedException ie) {
                    alerter.l7info("autoupdate.restarting.product");
                }
            }
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Updates every unique remote transporter host. When there are none, it returns at once
     * without calling either request callback, even for an async request.
     */
    @RunAsMasterTenant
    public void startUpdateRemoteTransporters(final StartUpdateRemoteTransportersRequest request)
            throws AutoUpdateServiceException {
        try {
            GetAutoUpdateUniqueRemoteTransportersResponse response = getAutoUpdateUniqueRemoteTransporters();
            // Each entry pairs a host with the tenant identifier it was found under.
            final Collection<Map.Entry<TransporterHost, String>> uniqueHosts = response.uniqueRemoteTransports;

            if (uniqueHosts.isEmpty()) {
                return;
            }

            if (request.isAsync()) {
                enqueue(
                        "autoupdate.start.update.remote.transporters.task",
                        factory -> {
                            try {
                                updateRemoteTransportersOperation.run(uniqueHosts);
                                request.success();
                            } catch (Throwable t) {
                                request.failure(t);
                            }
                        }
                );
            } else {
                updateRemoteTransportersOperation.run(uniqueHosts);
            }
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Continues an update after the product has restarted on the expected version. It sets
     * UPDATE_PRODUCT_SUCCEEDED, rediscovers local transporters and collects the remote ones. With
     * no remote hosts the execution finishes right away as SUCCEEDED and the state becomes
     * COMPLETED. Otherwise a one-shot task updates them after the delay. Cleanup is queued in both
     * cases.
     */
    @RunAsMasterTenant
    public void resumeUpdating() throws AutoUpdateServiceException {
        // reset state to AutoUpdateState.STATE.UPDATE_PRODUCT_SUCCEEDED
        updateState(AutoUpdateState.STATE.UPDATE_PRODUCT_SUCCEEDED, null, null);

        // this task requires master-system user context, and it should be executed only on the master tenant
        String taskName = Lang.get("autoupdate.resume.auto.update.task");

        // Same instant is used as the execution finish time in the no-remote branch and as the
        // schedule anchor below.
        DateTime now = DatetimeUtils.getCurrentDatetimeInTz(DatetimeUtils.getDefaultTimezone());
        // A periodical schedule every 15 seconds, anchored one millisecond before now and limited
        // by runOnce to a single run, so the task fires once after the delay.
        Schedule schedule = Schedule.createPeriodical(
                UUID.randomUUID(), taskName, ScheduleConstants.EveryType.SECOND, UPDATE_TRANSPORTERS_DELAY, now.minus(1))
                .beSilent()
                .runOnce();

        // Runs synchronously so local transporters are rediscovered before the remote host list is
        // built.
        discoverOnboardTransporters();

        GetAutoUpdateUniqueRemoteTransportersResponse response = getAutoUpdateUniqueRemoteTransporters();
        final Collection<Map.Entry<TransporterHost, String>> uniqueHosts = response.uniqueRemoteTransports;

        alerter.l7info("autoupdate.update.remote.transporter.hosts", uniqueHosts.size());

        if (uniqueHosts.isEmpty()) {
            // Stays 0 if reading the execution fails, so the finished event raised in finally
            // still has a value.
            int secondsSpent = 0;

            try {
                AutoUpdateExecution execution = autoUpdateExecutionService.getLastExecution();

                // Finishes with SUCCEEDED, finish time now, no failure reason and zero transporter
                // counts.
                execution = autoUpdateExecutionService.finishExecution(
                        execution, AutoUpdateExecution.STATE.SUCCEEDED, now, null, 0, 0);

                updateState(AutoUpdateState.STATE.COMPLETED, null, null, execution.getId(), 0, 0);

                DateTime started = execution.getStarted();
                DateTime finished = execution.getFinished();
                // For example, started at 10:00:00 and finished at 10:12:30 gives 750 seconds.
                secondsSpent = Seconds.secondsBetween(started, finished).getSeconds();
            } catch (Throwable t) {
                alerter.error(t);
            } finally {
                alerter.eventInfo(
                        EventConstants.SOURCE.AUTO_UPDATE, new AutoUpdateFinishedEvent(secondsSpent, 0, 0));
            }
        } else {
            // Queued with queueUnique under the master-system account on the schedule above; the
            // closure runs later on the executor, not on this thread.
            taskExecutorService.queueUnique(taskName, BasicAccountInfo.createMasterSystem(), schedule,
                factory -> {
                    int secondsSpent = 0;
                    int transporterTotal = 0;
                    int transporterUpdated = 0;

                    try {
                        AutoUpdateState state = getStateCopy();

                        // The state is checked again when the task runs, so a stop or dismiss
                        // during the delay skips the transporter update.
                        if (AutoUpdateState.STATE.UPDATE_PRODUCT_SUCCEEDED.equals(state.getState())) {
                            updateRemoteTransportersOperation.run(uniqueHosts);
                        }
                    } catch (Throwable t) {
                        alerter.error(t);

                        // The return still passes through the finally block, so a finished event
                        // is raised even after a failure.
                        return;
                    } finally {
                        try {
                            // Duration and counts come from the last execution record after the
                            // operation ran, not from local counters.
                            AutoUpdateExecution execution = autoUpdateExecutionService.getLastExecution();
                            DateTime started = execution.getStarted();
                            DateTime finished = execution.getFinished();

                            secondsSpent = Seconds.secondsBetween(started, finished).getSeconds();

                            transporterTotal = execution.getTransporterTotal();
                            transporterUpdated = execution.getTransporterUpdatedCount();
                        } catch (Throwable t) {
                            alerter.error(t);
                        } finally {
                            alerter.eventInfo(EventConstants.SOURCE.AUTO_UPDATE,
                                    new AutoUpdateFinishedEvent(secondsSpent, transporterTotal, transporterUpdated));
                        }
                    }
                }
            );
        }

        // Queued rather than awaited, so this method returns before the installer files are
        // cleaned up.
        runAsyncCleanup();
    }

    /**
     * Queues one master-system task that runs the download cleanup and then the update cleanup; an
     * exception in the first skips the second.
     */
    private void runAsyncCleanup() {
        String name = Lang.get("autoupdate.resume.auto.update.cleanup.task");

        taskExecutorService.queue(name, BasicAccountInfo.createMasterSystem(), factory -> {
            downloadInstallerOperation.cleanUp();
            updateProductOperation.cleanUp();
        });
    }

    /**
     * Measures how long the last execution took and tells each scheduled-operation integration
     * about a daily schedule that starts at the same hour and minute. The integration can then
     * handle overlaps, and a callback raises its events as warning alarms.
     */
    @RunAsMasterTenant
    public void notifySkippedOperations() throws AutoUpdateServiceException {
        AutoUpdateExecution execution = autoUpdateExecutionService.getLastExecution();

        DateTime started = execution.getStarted();
        DateTime finished = execution.getFinished();

        int secondsSpent = Seconds.secondsBetween(started, finished).getSeconds();
        // Integer division drops partial minutes, so 119 seconds gives 1 minute.
        int minutesSpent = secondsSpent / 60;

        // The timezone stored with the schedule is preferred; without one, the default timezone ID
        // is used.
        String scheduleTimezoneAutoUpdate = getAutoUpdateScheduleTimezone();
        if (null == scheduleTimezoneAutoUpdate) {
            scheduleTimezoneAutoUpdate = DatetimeUtils.getDefaultTimezone().getID();
        }

        // Seconds are set to zero, so a start at 02:37:45 becomes 02:37:00.
        Time startTime = new Time(started.getHourOfDay(), started.getMinuteOfHour(), 0);
        // Joda numbers weekdays from Monday = 1 to Sunday = 7, so this sets one bit per day:
        // Monday gives 1, Wednesday gives 4 and Sunday gives 64.
        int on = (int) Math.pow(2, started.getDayOfWeek() - 1);

        Schedule scheduledAutoUpdateStart = Schedule.createDaily(
                null, null, startTime, null, scheduleTimezoneAutoUpdate, on, null);

        // Collect integrations
        Collection<AutoupdateScheduledOperationManagementIntegration> integrations =
                integrationLocatorService.getIntegrations(AutoupdateScheduledOperationManagementIntegration.class)
                        .getIntegrations();

        // Each integration gets the same schedule and duration; the callback turns its events into
        // AUTO_UPDATE warning alarms.
        for (AutoupdateScheduledOperationManagementIntegration integration : integrations) {
            integration.handleAutoUpdateConflict(scheduledAutoUpdateStart, minutesSpent,
                    event -> alerter.alarmWarning(EventConstants.SOURCE.AUTO_UPDATE, event));
        }
    }

    /**
     * Called at startup. It loads the persisted state, alarms on a failed database cleanup, then
     * acts on the state using the expected version stored when the update began. Any failure is
     * wrapped.
     */
    @RunAsMasterTenant
    public void handleAutoUpdateStateOnStart() throws AutoUpdateServiceException {
        try {
            loadState();

            // Checks if database cleanup failed the last time and be sure to alarm
            checkDatabaseCleanupState();

            // Expected target version; the comparisons below treat a result of 0 or more as the
            // expected version having been reached.
            String value = settingsService.getValue("system.auto.update.expect.to.version");
            ProductVersion productVersion = VersionService.getProductVersion();

            switch (AUTO_UPDATE_STATE.getState()) {
                case UPDATING_PRODUCT: {
                    // Product restarted during the update: if it now runs the expected version or
                    // a later one, the remaining steps resume. Otherwise the update is failed with
                    // the installer log dumped.
                    if (VersionComparator.compare(productVersion.getVersion(), value) >= 0) {
                        resumeUpdating();
                    } else {
                        failToUpdateProduct(
                                Lang.get("autoupdate.update.product.not.match.expected.version.failure", value),
                                true);

                        // failToUpdateProduct goes through updateState, which resets the updating
                        // stage to NONE, so the stage has to be set after that call.
                        setUpdatingState(
                                AutoUpdateState.UPDATING_STATE.EXECUTE_UPDATER_SCRIPT_SUCCESS);

                        return;
                    }
                }

                break;
                // A download interrupted by a stop cannot continue, so it is recorded as
                // DOWNLOAD_FAILED with a localized reason.
                case DOWNLOADING: {
                    updateState(
                            AutoUpdateState.STATE.DOWNLOAD_FAILED,
                            Lang.get("autoupdate.update.product.service.was.stopped.unexpectedly.failure"),
                            null);

                    return;
                }

                // An interrupted remote-transporter update is closed as COMPLETED, keeping the
                // interruption reason as the failure text.
                case UPDATING_REMOTE_TRANSPORTERS: {
                    updateState(
                            AutoUpdateState.STATE.COMPLETED,
                            Lang.get("autoupdate.update.product.service.was.stopped.unexpectedly.failure"),
                            null);

                    return;
                }

                // These three cases share one body: the state is reset only when an expected
                // version is stored and has already been reached.
                case DOWNLOAD_SUCCEEDED:
                case DOWNLOAD_FAILED:
                case UPDATE_PRODUCT_FAILED: {
                    if (value != null && VersionComparator.compare(productVersion.getVersion(), value) >= 0) {
                        resetAutoUpdateState();
                    }
                }

                break;
                // Scheduled update: a version already reached resets the state. Otherwise the
                // stored start time, read in its own timezone, decides between a missed schedule
                // and reloading it. If the date or timezone setting is missing, nothing is done.
                case UPDATE_SCHEDULED:
                    if (VersionComparator.compare(productVersion.getVersion(), value) >= 0) {
                        resetAutoUpdateState();
                    } else {
                        DateTime startDate = getAutoUpdateScheduleStartDate();
                        String timezoneStr = getAutoUpdateScheduleTimezone();

                        if (startDate != null && timezoneStr != null) {
                            DateTimeZone timezone = DateTimeZone.forTimeZone(TimeZone.getTimeZone(timezoneStr));
                            DateTime effectiveDate = DatetimeUtils.changeTimezone(startDate, timezone);

                            DateTime now = new DateTime().withZone(timezone);

                            if (effectiveDate.isBefore(now)) {
                                // An execution record is created first so that failToUpdateProduct
                                // has a last execution to finish as FAILED.
                                autoUpdateExecutionService.createExecution();

                                failToUpdateProduct(
                                        Lang.get("autoupdate.update.product.schedule.was.missed", RenderingUtils.prettyDate(
                                                effectiveDate, LocaleUtils.getTimestampFormat9())),
                                        false);
                            } else {
                                // Start is still ahead, so the schedule is registered again from
                                // the stored settings.
                                reloadUpdateScheduleOperation.run();
                            }
                        }
                    }

                    break;
                // Reset here needs a strictly newer version (> 0); an equal version keeps the
                // COMPLETED state visible.
                case COMPLETED:
                    if (VersionComparator.compare(productVersion.getVersion(), value) > 0) {
                        resetAutoUpdateState();
                    }

                    break;
            }
        } catch(Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Reads the cleanup-failure flag from ProductUpdater and raises a DatabaseCleanupFailedEvent
     * alarm when it is set.
     */
    private void checkDatabaseCleanupState() {
        // Check if cleanup database failed in last version upgrade process
        boolean cleanupFailed = ProductUpdater.isCleanupDatabaseFailed();
        if (cleanupFailed) {
            alerter.alarmError(EventConstants.SOURCE.AUTO_UPDATE, new DatabaseCleanupFailedEvent());
        }
    }

    /**
     * Returns to ABSENT, clears the stored schedule and its registered schedules, and queues
     * cleanup of installer files; any failure is wrapped.
     */
    private void resetAutoUpdateState() throws AutoUpdateServiceException {
        try {
            updateState(AutoUpdateState.STATE.ABSENT, null, null);

            clearAutoUpdateSchedule();

            runAsyncCleanup();
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Nulls the date, timezone and initiator-email settings and then removes the registered
     * schedules. The notify-users setting written by applyScheduleSettings is left in place.
     */
    @RunAsMasterTenant
    public void clearAutoUpdateSchedule() throws AutoUpdateServiceException {
        try {
            settingsService.setValues(
                    "system.auto.update.schedule.datetime", null,
                    "system.auto.update.schedule.timezone", null,
                    "system.auto.update.schedule.initiated.user.email", null);

            reloadUpdateScheduleOperation.removeSchedules();
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Stores a new schedule, registers it and sets UPDATE_SCHEDULED. The event then reports either
     * a reschedule or a first schedule, with the start time returned by the reload.
     */
    @RunAsMasterTenant
    public void applyScheduleSettings(final ApplyScheduleSettingsRequest request) throws AutoUpdateServiceException {
        try {
            // Must be read before the settings are overwritten and the schedule reloaded, or every
            // call would look like a reschedule.
            boolean existingSchedule = reloadUpdateScheduleOperation.isExistingSchedule();

            settingsService.setValues(
                    "system.auto.update.schedule.datetime",
                    request.getStart(),
                    "system.auto.update.schedule.timezone",
                    request.getTimezone(),
                    "system.auto.update.schedule.initiated.user.email",
                    request.getInitiatedUser().getEmail(),
                    "system.auto.update.scheduled.notify.users",
                    request.getNotifyUsers().toString());

            // Re-reads the settings just written and returns the start time used in the event.
            DateTime start = reloadUpdateScheduleOperation.run();

            updateState(AutoUpdateState.STATE.UPDATE_SCHEDULED, null, null);

            if (existingSchedule) {
                alerter.eventInfo(
                        EventConstants.SOURCE.AUTO_UPDATE,
                        new UpdateProductRescheduledEvent(request.getInitiatedUser(), start));
            } else {
                alerter.eventInfo(
                        EventConstants.SOURCE.AUTO_UPDATE,
                        new UpdateProductScheduledEvent(request.getInitiatedUser(), start));
            }
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Parses the stored value in yyyy-MM-dd HH:mm form. SimpleDateFormat applies the JVM default
     * timezone, so callers shift the result into the stored timezone themselves. Returns null when
     * nothing is stored, and a parse failure is wrapped.
     */
    public DateTime getAutoUpdateScheduleStartDate() throws AutoUpdateServiceException {
        try {
            String startDate = settingsService.getValue("system.auto.update.schedule.datetime");

            if (startDate == null) {
                return null;
            }

            // A new formatter on each call, so no SimpleDateFormat instance is shared between
            // threads.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            return new DateTime(sdf.parse(startDate));
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Raw timezone ID string as stored, or null when no schedule is set.
     */
    public String getAutoUpdateScheduleTimezone() throws AutoUpdateServiceException {
        try {
            return settingsService.getValue("system.auto.update.schedule.timezone");
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Sends a GET to the version's update-check URL. Any response, whatever its status, counts as
     * success. A TLS handshake failure is logged and returns false, and other errors are thrown
     * wrapped.
     */
    @RunAsMasterTenant
    public boolean checkOnlineSourceHandshake() throws AutoUpdateServiceException {
        ProductVersion productVersion = VersionService.getProductVersion();
        String updateCheckUrl = productVersion.getUpdateCheckUrl();
        HttpGet httpGet = null;

        try {
            httpGet = new HttpGet(updateCheckUrl);
            httpClient.execute(httpGet);

            return true;
        } catch (SSLHandshakeException sslEx) {
            alerter.info(sslEx);

            return false;
        } catch (Exception e) {
            throw new AutoUpdateServiceException(e);
        } finally {
            if (httpGet != null) {
                // reset aborts the request and releases its connection back to the client.
                httpGet.reset();
            }
        }
    }

    /**
     * Lists the unique remote hosts that an update would skip, each with a localized reason; the
     * two lists are filled in step, so index i of one matches index i of the other.
     */
    @RunAsMasterTenant
    public PreCheckAutoUpdateResponse preCheckAutoUpdate() throws AutoUpdateServiceException {
        int total = 0;
        boolean hasIoFilter;
        List<TransporterHost> result;
        List<String> reason;

        try {
            GetAutoUpdateUniqueRemoteTransportersResponse response = getAutoUpdateUniqueRemoteTransporters();

            Collection<Map.Entry<TransporterHost, String>> transporterHosts = response.uniqueRemoteTransports;
            hasIoFilter = response.hasIoFilter;

            total = transporterHosts.size();
            result = new ArrayList<TransporterHost>();
            reason = new ArrayList<String>();

            for (Map.Entry<TransporterHost, String> pair : transporterHosts) {
                TransporterHost th = pair.getKey();

                // An inaccessible host is listed without further checks.
                if (!th.isAccessible()) {
                    result.add(th);
                    reason.add(Lang.get("autoupdate.update.remote.transporter.inaccessible"));
                } else if (TransporterHost.TYPE.GENERIC.equals(th.getType())) {
                    if (th.isLinuxTransporter()) {
                        if (!th.getRuntimeInfo().isExecuteCommandSupport() || th.getRuntimeInfo().isFreeBsd()) {
                            result.add(th);
                            reason.add(
                                    Lang.get("autoupdate.update.remote.transporter.not.supported", th.getName()));
                        }
                        else if (StringUtils.isEmpty(th.getRuntimeInfo().getPassword())) {
                            result.add(th);
                            reason.add(Lang.get(
                                    "autoupdate.update.remote.transporter.cannot.updated.missing.master.password",
                                    th.getName()));
                        }
                    } else if (StringUtils.isEmpty(th.getRuntimeInfo().getPassword())) {
                        result.add(th);
                        reason.add(Lang.get(
                                "autoupdate.update.remote.transporter.cannot.updated.missing.master.password",
                                th.getName()));
                    }
                }
            }
        } catch (Throwable e) {
            throw new AutoUpdateServiceException(e);
        }

        // Total counts every unique remote host, including the ones that will not update.
        return new PreCheckAutoUpdateResponse()
                .setWontUpdateList(result)
                .setTotal(total)
                .setReasonList(reason)
                .setHasIoFilter(hasIoFilter);
    }

    /**
     * Asks the running operation to stop and waits up to about three minutes for the state to
     * leave a running value. It then raises a cancelled event for the logged-in user. The timeout
     * exception is caught and only logged, so callers never see a failure.
     */
    @RunAsMasterTenant
    public void stopAll() {

        int counter;
        int maxCounterValue;
        boolean isRunning;

        synchronized (STATE_LOCK) {
            ProgressListener progressListener = AUTO_UPDATE_STATE.getProgressListener();
            if (progressListener != null) {
                progressListener.stop();
            }

            counter = 0;
            // 180000 / 500 = 360 polls.
            maxCounterValue = TIMEOUT_WAIT_AUTO_UPDATE_STOP / RETRY_DELAY_WAIT_AUTO_UPDATE_STOP;
            isRunning = true;
        }

        try {

            // The wait runs outside STATE_LOCK, so the operation can keep updating the state; each
            // poll takes the lock briefly through getStateCopy.
            while (isRunning) {
                isRunning = getStateCopy().getState().isRunning();

                if (isRunning) {
                    Thread.sleep(RETRY_DELAY_WAIT_AUTO_UPDATE_STOP);
                }

                // The check runs after the sleep and breaks when the pre-increment value equals
                // 360, so up to 361 polls (about 180.5 seconds) are made.
                if (counter++ == maxCounterValue) {
                    break;
                }
            }

            if (!isRunning) {
                User user = authenticationService.getLoggedUser();
                alerter.eventInfo(EventConstants.SOURCE.AUTO_UPDATE, new AutoUpdateCancelledEvent(user));
            } else {
                throw new AutoUpdateServiceException(
                        Lang.get("autoupdate.cannot.stop.product.updating.operation"));
            }

        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Clears only a finished state (isTerminal), holding the lock across the reset so the state
     * cannot change in between.
     */
    @RunAsMasterTenant
    public void dismissState() throws AutoUpdateServiceException {
        synchronized (STATE_LOCK) {
            if (AUTO_UPDATE_STATE.getState().isTerminal()) {
                resetAutoUpdateState();
            }
        }
    }

    /**
     * Returns the shared instance itself, not a snapshot, so callers see later changes;
     * getStateCopy gives a stable copy.
     */
    @RunAsMasterTenant
    public AutoUpdateState getState() {
        synchronized (STATE_LOCK) {
            return AUTO_UPDATE_STATE;
        }
    }

    /**
     * Rebuilds the in-memory state from the persisted name. A missing value means ABSENT, and an
     * unknown name makes valueOf throw, which is wrapped. The failure reason or the transporter
     * counts come from the last execution record.
     */
    @RunAsMasterTenant
    public void loadState() throws AutoUpdateServiceException {
        try {
            synchronized (STATE_LOCK) {
                String value = settingsService.getValue("system.auto.update.state");
                AUTO_UPDATE_STATE.setState(value == null ? AutoUpdateState.STATE.ABSENT : AutoUpdateState.STATE.valueOf(value));

                if (AutoUpdateState.STATE.UPDATE_PRODUCT_FAILED.equals(AUTO_UPDATE_STATE.getState())) {
                    AutoUpdateExecution lastExecution = autoUpdateExecutionService.getLastExecution();

                    // The last execution may be absent here, in which case the failure reason is
                    // cleared.
                    AUTO_UPDATE_STATE.setFailureReason(lastExecution != null ? lastExecution.getFailureReason() : null);
                }
                else if (AutoUpdateState.STATE.COMPLETED.equals(AUTO_UPDATE_STATE.getState())) {
                    AutoUpdateExecution lastExecution = autoUpdateExecutionService.getLastExecution();

                    AUTO_UPDATE_STATE
                            .setExecutionId(lastExecution.getId())
                            .setTransporterUpdatedCount(lastExecution.getTransporterUpdatedCount())
                            .setTransporterTotal(lastExecution.getTransporterTotal());
                }
            }
        } catch(Throwable t){
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Persists only the state name; failure reason, execution ID and counts are rebuilt by
     * loadState from the execution record.
     */
    @RunAsMasterTenant
    public void saveState() throws AutoUpdateServiceException {
        try {
            synchronized (STATE_LOCK) {
                String value = AUTO_UPDATE_STATE.getState().toString();
                settingsService.setValue("system.auto.update.state", value);
            }
        } catch(Throwable t){
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Copy made under the lock, so reads on it are consistent and later changes do not affect it.
     */
    public AutoUpdateState getStateCopy() {
        synchronized (STATE_LOCK) {
            return new AutoUpdateState(AUTO_UPDATE_STATE);
        }
    }

    /**
     * Replaces every field at once: omitted values become null and the updating stage returns to
     * NONE, then the new state is persisted. A save failure is only logged, and the in-memory
     * state keeps the new values.
     */
    public void updateState(
            AutoUpdateState.STATE state,
            @N String failureReason,
            @N ProgressListener progressListener,
            @N Long executionId,
            @N Integer transporterUpdatedCount,
            @N Integer transporterTotal)
    {
        synchronized (STATE_LOCK) {
            AUTO_UPDATE_STATE
                    .setState(state)
                    .setUpdatingState(AutoUpdateState.UPDATING_STATE.NONE)
                    .setFailureReason(failureReason)
                    .setProgressListener(progressListener)
                    .setExecutionId(executionId)
                    .setTransporterUpdatedCount(transporterUpdatedCount)
                    .setTransporterTotal(transporterTotal);

            try {
                saveState();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Shorthand that also clears the execution ID and both transporter counts.
     */
    public void updateState(
            AutoUpdateState.STATE state,
            @N String failureReason,
            @N ProgressListener progressListener)
    {
        updateState(state, failureReason, progressListener, null, null, null);
    }
    

    /**
     * Changes only the sub-stage in memory; it is not persisted and is reset by the next
     * updateState.
     */
    public void setUpdatingState(AutoUpdateState.UPDATING_STATE stage) {
        synchronized (STATE_LOCK) {
            AUTO_UPDATE_STATE.setUpdatingState(stage);
        }
    }

    /**
     * Marks the product update failed. It normalizes the reason, finishes the last execution as
     * FAILED and raises an alarm. For example, "...not enough space on the disk..." becomes "No
     * space left on device", the stored reason becomes the localized free-space text, and the
     * alarm is EventError235.
     */
    public void failToUpdateProduct(String failureReason, boolean isDumpLog) {
        if (isDumpLog) {
            updateProductOperation.dumpLog();
        }

        // The raw reason is logged before normalization so the original text stays in the log.
        alerter.info(failureReason);

        failureReason = getFailureReason(failureReason);
        alerter.info(failureReason);

        String reason = failureReason;
        if (failureReason.contains(NO_SPACE_LEFT_ON_DEVICE)) {
            reason = Lang.get("autoupdate.not.enough.free.space");
        }
        // State is persisted before the execution is finished, so a failure to find the execution
        // still leaves UPDATE_PRODUCT_FAILED.
        updateState(AutoUpdateState.STATE.UPDATE_PRODUCT_FAILED, reason, null);

        int secondsSpent = 0;

        try {
            AutoUpdateExecution execution = autoUpdateExecutionService.getLastExecution();

            if (execution != null) {
                // Finish time is passed as null and both transporter counts as null, with the
                // localized reason stored on the record.
                execution = autoUpdateExecutionService.finishExecution(
                        execution, AutoUpdateExecution.STATE.FAILED, null, reason, null, null);

                DateTime started = execution.getStarted();
                DateTime finished = execution.getFinished();
                secondsSpent = Seconds.secondsBetween(started, finished).getSeconds();
            }
        } catch (Throwable t) {
            alerter.error(t);
        }

        // Disk-space failures get their own alarm; every other reason goes into
        // UpdateProductFailedEvent with the duration, 0 if the execution could not be read.
        if (failureReason.contains(NO_SPACE_LEFT_ON_DEVICE)) {
            alerter.alarmError(EventConstants.SOURCE.AUTO_UPDATE, new EventError235());
        } else {
            alerter.alarmError(EventConstants.SOURCE.AUTO_UPDATE, new UpdateProductFailedEvent(failureReason, secondsSpent));
        }
    }

    /**
     * Normalizes a failure reason. The disk-space wording in the input is checked first, then the
     * installer dump log, where the mount-point marker takes priority over the no-space marker. A
     * missing or unreadable log leaves the input unchanged.
     */
    private String getFailureReason(String currentFailureReason) {
        if (currentFailureReason.contains(NO_SPACE_LEFT_ON_DISK)) {
            return NO_SPACE_LEFT_ON_DEVICE;
        }

        try {
            // Relative path, resolved against the process working directory.
            File dumpFile = new File("logs/0/install-dump.log");
            if (!dumpFile.exists()) {
                return currentFailureReason;
            }

            // Decoded with the platform default charset; only substring checks follow.
            String content = new String(Files.readAllBytes(dumpFile.toPath()));
            if (content.contains(MOUNT_FOLDER_NOT_EMPTY)) {
                return Lang.get("autoupdate.update.product.mount.folder.not.empty.failure");
            }
            if (content.contains(NO_SPACE_LEFT_ON_DEVICE)) {
                return NO_SPACE_LEFT_ON_DEVICE;
            }

            return currentFailureReason;
        } catch (Throwable t) {
            return currentFailureReason;
        }
    }

    /**
     * Reports the static flag set by checkUpdate.
     */
    public boolean isCheckUpdateByServerFailed() {
        return checkUpdateByServerFailed;
    }

    public void setCheckUpdateByServerFailed(boolean checkUpdateByServerFailed) {
        AutoUpdateService.checkUpdateByServerFailed = checkUpdateByServerFailed;
    }

    /**
     * Windows is supported. On Unix, FreeBSD is not, and other systems are supported only when
     * detected as Ubuntu or generic Linux. Everything else is unsupported, and the answer is
     * cached in osSupported after the first call.
     */
    public boolean isSupportCurrentOS() {
        if (osSupported == null) {
            if (OsUtils.isWindows()) {
                osSupported = true;
            } else if (OsUtils.isUnix()) {
                if (OsUtils.isFreeBSD()) {
                    osSupported = false;
                } else {
                    OsUtils.LOCAL_HOST_TYPE localHostType = OsUtils.detectLocalHostType();

                    switch (localHostType) {
                        case UBUNTU:
                        case GENERIC_LINUX:
                            osSupported = true;
                            break;
                        default:
                            osSupported = false;
                    }
                }
            } else {
                osSupported = false;
            }
        }

        return osSupported;
    }

    /**
     * Builds a comma-separated recipient list. In multitenancy mode it uses only the schedule
     * initiator's email. Otherwise it uses the emails of admin users in the current tenant. The
     * configured recipients are the fallback, and the result is null when none are found.
     */
    public String getUserNotificationEmails() throws AutoUpdateServiceException {
        try {
            List<String> result = new ArrayList<>();

            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                String userEmail = settingsService.getValue("system.auto.update.schedule.initiated.user.email");

                if (userEmail != null && StringUtils.isNotEmpty(userEmail.trim())) {
                    result.add(userEmail.trim());
                }
            } else {
                String tid = MultitenancyInfoService.getTenantIdentifier();
                List<User> userList = authenticationService.collectLocalUsers(tid);

                for (User user : userList) {
                    String userEmail = user.getEmail();

                    if (user.isAdminUser() && userEmail != null && StringUtils.isNotEmpty(userEmail.trim())) {
                        result.add(userEmail.trim());
                    }
                }
            }

            String defaultEmails = messageNotificationSettingsResolver.getRecipientsAddress();
            // Configured recipients are used only when no user email was collected; the value is
            // trimmed, and an empty one gives null.
            String emails = result.isEmpty()
                    ? (defaultEmails != null && StringUtils.isNotEmpty(defaultEmails.trim()) ? defaultEmails.trim() : null)
                    : String.join(",", result);

            alerter.l7info("autoupdate.user.notification.email.list", emails);

            return emails;
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Joins the trimmed, non-empty emails of all users, not only admins, in every enabled local
     * tenant. Duplicates are kept, and null is returned when none are found.
     */
    public String getAllUserNotificationEmails() throws AutoUpdateServiceException {
        try {
            List<String> result = new ArrayList<>();
            Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalTenants();

            for (String tid : enabledTenants.keySet()) {
                List<User> userList = authenticationService.collectLocalUsers(tid);

                for (User user : userList) {
                    String userEmail = user.getEmail();

                    if (userEmail != null && StringUtils.isNotEmpty(userEmail.trim())) {
                        result.add(userEmail.trim());
                    }
                }
            }

            String emails = result.isEmpty() ? null : String.join(",", result);

            alerter.l7info("autoupdate.update.product.scheduled.notify.users.email.list", emails);

            return emails;
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * True for the three states between the start of a product update and the end of the
     * remote-transporter update.
     */
    public boolean isAutoUpdateRunning() {
        synchronized (STATE_LOCK) {
            AutoUpdateState.STATE value = AUTO_UPDATE_STATE.getState();

            return AutoUpdateState.STATE.UPDATING_PRODUCT.equals(value)
                    || AutoUpdateState.STATE.UPDATE_PRODUCT_SUCCEEDED.equals(value)
                    || AutoUpdateState.STATE.UPDATING_REMOTE_TRANSPORTERS.equals(value);
        }
    }

    /**
     * In each enabled tenant, the master included, raises an alarm for every transporter still
     * deploying and every repository still being created. One failure is logged and ends the loop
     * over the remaining tenants.
     */
    public void checkNewObjectsBlockedByAutoUpdate() {
        try {
            Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();

            for (String tid : enabledTenants.keySet()) {
                if (!MultitenancyInfoService.isEnabled(tid)) {
                    continue;
                }

                // The closure runs in the tenant's context through runAs, so the service calls see
                // that tenant's objects.
                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        // Check deployed Transporter exist
                        Collection<TransporterHost> hosts = transporterService.getDeployingTransporters();

                        for (TransporterHost th: hosts) {
                            alerter.alarmError(
                                    EventConstants.SOURCE.AUTO_UPDATE,
                                    new EventError225(th));
                        }

                        // Check deployed repository exist
                        List<BackupRepository> brList = backupService.getCreatingRepositories();

                        for (BackupRepository br: brList) {
                            alerter.alarmError(
                                    EventConstants.SOURCE.AUTO_UPDATE,
                                    new EventError226(br));
                        }

                        return null;
                    }
                }.runAs(tid);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    // Helper methods

    private GetAutoUpdateUniqueRemoteTransportersResponse getAutoUpdateUniqueRemoteTransporters()
            throws AutoUpdateServiceException {

        // Builds the remote hosts to update. Hosts with pending changes and hosts on this machine
        // are skipped. IO filter daemons only set hasIoFilter. The rest are deduplicated by host
        // string, keeping the first entry and its tenant; if two tenants both register hostA, only
        // the first tenant's entry is kept.
        try {
            Collection<Map.Entry<TransporterHost, String>> results = new ArrayList<>();
            boolean hasIoFilter = false;

            // Collect all Transporters to update
            final Collection<Map.Entry<TransporterHost, String>> pairList = getAllTransporters();
            List<String> hosts = new ArrayList<String>();

            for (Map.Entry<TransporterHost, String> entry: pairList) {
                TransporterHost th = entry.getKey();
                String tid = entry.getValue();
                String host = th.getHost();

                // Hosts with pending configuration changes are left out of the update.
                if (!th.getStateInfo().getChangeStatus().hasChanges()) {
                    if (!isLocal(th)) {
                        if (th.getType().equals(TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON)) {
                            hasIoFilter = true;
                        } else {
                            // Host strings are compared exactly, so different names for the same
                            // machine count as separate hosts.
                            if (!hosts.contains(host)) {
                                Map.Entry<TransporterHost, String> pair =
                                        new AbstractMap.SimpleEntry<TransporterHost, String>(th, tid);

                                results.add(pair);
                                hosts.add(host);
                            }
                        }
                    }
                }
            }

            return new GetAutoUpdateUniqueRemoteTransportersResponse(results, hasIoFilter);
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Pairs every transporter with its tenant identifier. In multitenancy mode each enabled
     * tenant, master included, is queried in its own context. Otherwise all hosts go with the
     * current tenant's identifier.
     */
    private Collection<Map.Entry<TransporterHost, String>> getAllTransporters() throws AutoUpdateServiceException {
        try {
            Collection<Map.Entry<TransporterHost, String>> pairList = new ArrayList<>();

            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();

                for (String tid : enabledTenants.keySet()) {
                    if (!MultitenancyInfoService.isEnabled(tid)) {
                        continue;
                    }

                    // runAs returns a generic value, so the result is cast back to the collection
                    // returned inside.
                    Collection<TransporterHost> hosts = (Collection<TransporterHost>) new RunAsClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            return (T) transporterService.getAllTransporters();
                        }
                    }.runAs(tid);

                    for (TransporterHost th : hosts) {
                        Map.Entry<TransporterHost, String> pair =
                                new AbstractMap.SimpleEntry<TransporterHost, String>(th, tid);

                        pairList.add(pair);
                    }
                }
            } else {
                Collection<TransporterHost> hosts = transporterService.getAllTransporters();

                for (TransporterHost th : hosts) {
                    Map.Entry<TransporterHost, String> pair =
                            new AbstractMap.SimpleEntry<TransporterHost, String>(th, MultitenancyInfoService.getTenantIdentifier());

                    pairList.add(pair);
                }
            }

            return pairList;
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Synchronously rediscovers transporters on this machine that have no pending changes. In
     * multitenancy mode each enabled tenant is checked in its own context; otherwise only the
     * single local transporter is checked, if any.
     */
    private void discoverOnboardTransporters() throws AutoUpdateServiceException {
        try {
            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();

                for (TenantInfo ti : enabledTenants.values()) {
                    if (!MultitenancyInfoService.isEnabled(ti.getIdentifier())) {
                        continue;
                    }

                    new RunAsClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            // Find Transporters on current host
                            Collection<TransporterHost> allHosts = transporterService.getAllTransporters();

                            for (TransporterHost th : allHosts) {
                                if (th.getStateInfo().getChangeStatus().hasChanges()) {
                                    continue;
                                }

                                if (isLocal(th)) {
                                    discoverTransporter(th);
                                }
                            }

                            return null;
                        }
                    }.runAs(ti.getIdentifier());
                }
            } else {
                TransporterHost th = transporterService.getLocalTransporter();
                if (th != null && !th.getStateInfo().getChangeStatus().hasChanges()) {
                    discoverTransporter(th);
                }
            }
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * A host counts as local if it is flagged local, matches any local IP, is the loopback literal
     * or localhost, or equals the machine hostname by exact string comparison.
     */
    private boolean isLocal(TransporterHost th) {
        String hostName = NetUtils.getHostname();
        NetUtils.GetLocalIpResponse localIpResponse = NetUtils.getLocalIp();

        List<String> localIps = localIpResponse.getAvailableIps();
        String host = th.getHost();

        return th.getLocal()
            || localIps.contains(host)
            || "127.0.0.1".equals(host)
            || "localhost".equals(host)
            || host.equals(hostName);
    }

    /**
     * Discovery runs synchronously and skips the host instead of waiting when its lock cannot be
     * taken.
     */
    private void discoverTransporter(TransporterHost th) throws TransporterServiceException {
        DiscoverTransporterRequest discoverRequest =
                new DiscoverTransporterRequest().setTransporterHost(th);

        discoverRequest.setAsync(false).setSkipOnLockFail(true);

        transporterService.discover(discoverRequest);
    }

    /**
     * Queues a closure under the localized task name with the account from
     * BasicAccountInfo.create(), unlike the master-system account used for the resume and cleanup
     * tasks.
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }

    /**
     * Result holder for getAutoUpdateUniqueRemoteTransporters: the deduplicated host and tenant
     * pairs plus whether any IO filter daemon was seen.
     */
    private static class GetAutoUpdateUniqueRemoteTransportersResponse {

        Collection<Map.Entry<TransporterHost, String>> uniqueRemoteTransports;
        boolean hasIoFilter;

        GetAutoUpdateUniqueRemoteTransportersResponse(
                Collection<Map.Entry<TransporterHost, String>> uniqueRemoteTransports, boolean hasIoFilter) {
            this.uniqueRemoteTransports = uniqueRemoteTransports;
            this.hasIoFilter = hasIoFilter;
        }
    }
}
