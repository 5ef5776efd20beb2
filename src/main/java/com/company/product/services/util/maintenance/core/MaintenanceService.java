/*
 * Schedules the product's recurring maintenance tasks and gives one entry point to export, import,
 * password and shutdown operations. When the master tenant is enabled, it queues hourly silent
 * tasks for database backup, free-space checking and JVM memory checking. It also queues a
 * per-minute thread-dump task when the debug setting is on. After a master startup it may leave
 * maintenance mode and then starts the watchdog, which `destroyMe` shuts down. The
 * "system.debug.mode.log.thread.dump" setting adds or removes the debug task, which is found by
 * the fixed `SCHEDULE_PERF_DEBUG_UUID`. The public export and import methods pass their calls and
 * results straight through to the operation beans.
 */
package com.company.product.services.util.maintenance.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.call.CreateExportBundleRequest;
import com.company.product.services.util.maintenance.core.call.EstimateExportBundleResponse;
import com.company.product.services.util.maintenance.core.model.ExportState;
import com.company.product.services.util.maintenance.core.model.ImportState;
import com.company.product.services.util.maintenance.core.operations.BackupDatabaseOperation;
import com.company.product.services.util.maintenance.core.operations.CheckApplicationHasEnoughFreeSpaceOperation;
import com.company.product.services.util.maintenance.core.operations.CheckApplicationHasEnoughMemoryOperation;
import com.company.product.services.util.maintenance.core.operations.ExportOperation;
import com.company.product.services.util.maintenance.core.operations.ForgetAllPasswordsOperation;
import com.company.product.services.util.maintenance.core.operations.ImportOperation;
import com.company.product.services.util.maintenance.core.operations.InitiateProductShutdownOperation;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.ThreadUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MaintenanceService extends Throwable implements TenantLifecycleAware {

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private ExportOperation exportOperation;

    @Autowired
    private ImportOperation importOperation;

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private ForgetAllPasswordsOperation forgetAllPasswordsOperation;

    @Autowired
    private CheckApplicationHasEnoughMemoryOperation checkApplicationHasEnoughMemoryOperation;

    @Autowired
    private CheckApplicationHasEnoughFreeSpaceOperation checkApplicationHasEnoughFreeSpaceOperation;

    @Autowired
    private BackupDatabaseOperation backupDatabaseOperation;

    /**
     * Started in `tenantAfterEnable` during master startup and shut down in `destroyMe`.
     */
    @Autowired
    protected MaintenanceWatchdog          maintenanceWatchdog;

    @Autowired
    protected InitiateProductShutdownOperation initiateProductShutdownOperation;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Receives the thread dumps and any failure while setting up the debug task.
     */
    @Autowired
    @Qualifier("AlerterPerf")
    private Alerter alerterPerf;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    private static final int MEMORY_CHECK_INIT_DELAY = 1;

    /**
     * Generated once when the class loads and reused as the debug task's schedule id, so
     * `runDebugPerf` can detect it and `onSettingChanged` can remove it.
     */
    private static final String SCHEDULE_PERF_DEBUG_UUID = String.valueOf(UUID.randomUUID());

    /**
     * Registers this bean so `onSettingChanged` receives setting events.
     */
    @PostConstruct
    private void init() {
        alerter.addListenersForInstance(this);
    }

    @PreDestroy
    public void destroyMe() {
        // Passes the watchdog itself, a null second argument and a localized stop reason.
        maintenanceWatchdog.shutdown(maintenanceWatchdog, null, Lang.get("services.maintenance.stop.reason"));
    }

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        // Acts only for the master tenant at startup; the maintenance-mode exit check runs before
        // the watchdog starts.
        if (request.isMasterTenant() && request.isStartup()) {
            if (UserdataSettingsServiceImpl.getMaintenanceModeConfig() != null) {
                alerter.info("Check and exit maintenance mode after product startup.");
                MaintenanceWatchdog.checkAndExitMaintenanceModeDuringStartup();
            }
            maintenanceWatchdog.start();
        }
    }

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Remote tenants are skipped before any master check, so nothing below runs for them.
        if (MultitenancyInfoService.isRemoteTenant(request.getTid())) {
            return;
        }
        if (request.isMasterTenant() && request.isStartup()) {
            // The storage folder is registered only at startup, while the tasks below are queued
            // on every master enable.
            storageFolderService.register("backup-data", true, true);
        }
        if (request.isMasterTenant()) {
            String backupDatabaseName = Lang.get("services.maintenance.database.task.name");
            // Each schedule gets a fresh random id and repeats every 1 hour, limited to the backup
            // start and end times.
            Schedule backupDatabaseSchedule = Schedule.createPeriodical(UUID.randomUUID(), backupDatabaseName, ScheduleConstants.EveryType.HOUR, 1, null)
                    .setStartTime(CommonConstants.DATABASE_BACKUP_TIME_START)
                    .setEndTime(CommonConstants.DATABASE_BACKUP_TIME_END)
                    .beSilent();
            // Only `MaintenanceServiceException` is caught and reported here; any other exception
            // leaves the task body.
            taskExecutorService.queueUnique(backupDatabaseName, BasicAccountInfo.createMasterSystem(), backupDatabaseSchedule, factory -> {
                try {
                    backupDatabaseOperation.run();
                } catch (MaintenanceServiceException e) {
                    alerter.error(e);
                }
            });


            String checkFreeSpaceName = Lang.get("services.maintenance.check.free.space.task.name");
            // `runNow` makes the first free-space check run immediately, unlike the backup and
            // memory tasks.
            Schedule checkFreeSpaceSchedule = Schedule.createPeriodical(UUID.randomUUID(), checkFreeSpaceName, ScheduleConstants.EveryType.HOUR, 1, null)
                    .runNow()
                    .beSilent();
            taskExecutorService.queueUnique(checkFreeSpaceName, BasicAccountInfo.createMasterSystem(), checkFreeSpaceSchedule, factory -> {
                try {
                    // A dismissed error239 alarm suppresses the check until 24 hours after its
                    // last update: updated 30h ago gives 30 and runs; 23h59m truncates to 23 and
                    // only logs; no alarm, or one not dismissed, always runs.
                    Event event = checkApplicationHasEnoughFreeSpaceOperation.queryLatestEventError239();
                    if (event != null && event.getDismissed()) {
                        long start = event.getUpdated().getMillis();
                        long end = System.currentTimeMillis();
                        long timeSpentHours = TimeUnit.MILLISECONDS.toHours(end - start);
                        alerter.info("Found the alarm \"error239\" that was dismissed " + timeSpentHours + " hours ago.");
                        if (timeSpentHours >= 24) {
                            checkApplicationHasEnoughFreeSpaceOperation.run();
                        }
                    } else {
                        checkApplicationHasEnoughFreeSpaceOperation.run();
                    }
                } catch (MaintenanceServiceException e) {
                    alerter.error(e);
                }
            });

            String checkFreeMemoryName = Lang.get("services.maintenance.check.jvm.memory");
            // No time window and no immediate first run, unlike the other two tasks.
            Schedule checkFreeMemorySchedule = Schedule.createPeriodical(UUID.randomUUID(), checkFreeMemoryName, ScheduleConstants.EveryType.HOUR, 1, null)
                    .beSilent();
            taskExecutorService.queueUnique(checkFreeMemoryName, BasicAccountInfo.createMasterSystem(), checkFreeMemorySchedule, factory -> {
                try {
                    checkApplicationHasEnoughMemoryOperation.run();
                } catch (MaintenanceServiceException e) {
                    alerter.error(e);
                }
            });

            // `runDebugPerf` re-reads the setting and returns if the debug task is already
            // scheduled.
            runDebugPerf();
        }
    }

    /**
     * `Boolean.parseBoolean` is true only for "true" in any case; any other value, including null,
     * removes the debug task.
     */
    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        if (!event.is("system.debug.mode.log.thread.dump")) {
            return;
        }
        if (Boolean.parseBoolean(event.getNewValue())) {
            runDebugPerf();
        } else {
            taskExecutorService.removeTask(SCHEDULE_PERF_DEBUG_UUID);
        }
    }

    private void runDebugPerf() {
        try {
            // An existing schedule with the fixed id means the task is already queued, so turning
            // the setting on again adds no duplicate.
            if (taskExecutorService.getTaskSchedule(SCHEDULE_PERF_DEBUG_UUID) != null) {
                return;
            }
            boolean dumpThread = settingsService.getBooleanValue("system.debug.mode.log.thread.dump", false);
            if (dumpThread) {
                String debugCheckFreeMemoryName = Lang.get("services.maintenance.check.jvm.perf.debug");
                // Runs every minute, starting at once, under the master system account.
                taskExecutorService.queueUnique(
                        debugCheckFreeMemoryName,
                        BasicAccountInfo.createMasterSystem(),
                        Schedule.createPeriodical(SCHEDULE_PERF_DEBUG_UUID, debugCheckFreeMemoryName, ScheduleConstants.EveryType.MINUTE, 1, null)
                                .runNow(),
                        factory -> {
                            // The threshold is read on every run, so changes take effect without
                            // rescheduling.
                            Float threshold = settingsService.getFloatValue("system.product.free.memory.threshold", CommonConstants.FREE_MEMORY_THRESHOLD);
                            long overCpuTime = 5_000l;
                            String filterByText = "";
                            // The report is written into a memory buffer and emitted as one perf
                            // log message; try-with-resources closes both streams.
                            try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                 PrintStream stream = new PrintStream(baos, true);) {
                                stream.println();
                                stream.println("Tasks & schedules: " + taskExecutorService.collectSupportData().toShortString());
                                ThreadUtils.dumpSystemInfo(stream, threshold);
                                ThreadUtils.prettyDumpThreads(stream, RenderingUtils::prettyDuration, overCpuTime, filterByText);
                                alerterPerf.l7info("services.maintenance.check.jvm.perf.debug.threads", baos.toString());
                            }
                        }
                );
            }
        } catch (Throwable t) {
            // Covers lookup and queueing only; exceptions thrown later inside the scheduled body
            // are not caught here.
            alerterPerf.error(t);
        }
    }

    /**
     * Like the export methods below, returns the export operation's result unchanged.
     */
    public ExportState getExportState() {
        return exportOperation.getExportState();
    }

    public EstimateExportBundleResponse estimateExportBundle() throws MaintenanceServiceException {
        return exportOperation.estimateExportBundle();
    }

    public File createExportBundle(CreateExportBundleRequest request) throws MaintenanceServiceException {
        return exportOperation.createExportBundle(request);
    }

    /**
     * Dismissing an export deletes the export bundle.
     */
    public void dismissExport() throws MaintenanceServiceException {
        exportOperation.deleteExportBundle();
    }

    public File getExportBundle() throws MaintenanceServiceException {
        return exportOperation.getExportBundle();
    }

    public File runExport(CreateExportBundleRequest request) {
        return exportOperation.runExport(request);
    }

    /**
     * The import methods below pass their arguments and results through to the import operation.
     */
    public ImportState getImportState() {
        return importOperation.getImportState();
    }

    public File attachToImport(File file, String originalName) {
        return importOperation.attachToImport(file, originalName);
    }

    /**
     * The migration, reset and protection-password arguments are forwarded unchanged.
     */
    public void startImport(boolean isMigration, boolean resetCustomState, Long protectionPasswordId) throws MaintenanceServiceException {
        importOperation.startImport(isMigration, resetCustomState, protectionPasswordId);
    }

    public void dismissImport() throws MaintenanceServiceException {
        importOperation.dismissImport();
    }

    /**
     * Runs the forget-all-passwords operation directly, without scheduling it.
     */
    public void forgetAllPasswords() throws MaintenanceServiceException {
        forgetAllPasswordsOperation.run();
    }

    public boolean isExportBundleEncrypted(File targetFile) {
        return this.importOperation.isExportBundleEncrypted(targetFile);
    }

    public boolean isMatchedPassword(Long protectionPasswordId) throws MaintenanceServiceException {
        return this.importOperation.isMatchedPassword(protectionPasswordId);
    }

    /**
     * Starts shutdown through the dedicated operation; its exceptions reach the caller.
     */
    public void initiateProductShutdown() throws MaintenanceServiceException {
        initiateProductShutdownOperation.run();
    }
}
