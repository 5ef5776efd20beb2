/*
 * Keeps database housekeeping running for the master tenant. When the master tenant starts up
 * outside multitenancy mode, it initialises the external database service. After each enable, it
 * branches on whether the tenant's database configuration is embedded. A non-embedded database
 * gets a task every few seconds in which the current database type's integration runs
 * updateProductAlive over an auto-commit connection, skipped while rebooting. An embedded database
 * gets two daily checks, on file size and on used workloads, that each raise one warning alarm and
 * then remove their own task.
 */
package com.company.product.services.externaldatabase.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.externaldatabase.core.dto.DatabaseSettings;
import com.company.product.services.externaldatabase.core.event.DatabaseLoadOverLimitEvent;
import com.company.product.services.externaldatabase.core.event.DatabaseSizeOverLimitEvent;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.reboot.core.RebootService;
import com.company.product.services.reboot.core.dto.RebootStateHolder;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.utils.DatetimeUtils;

import java.io.File;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ExternalDatabaseEventHandlingService
        implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private DatabaseManagementService databaseManagementService;
    @Autowired
    protected GenericResolver gr;
    @Autowired
    private ExternalDatabaseService externalDatabaseService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private LicensingService licensingService;
    @Autowired
    private RebootService rebootService;

    /**
     * Seconds between product-alive updates, because the schedule below uses EveryType.SECOND.
     */
    private static final int PRODUCT_ALIVE_UPDATE_RATE = 3;

    /**
     * Days between workload checks, because that schedule uses EveryType.DAY.
     */
    private static final int DATABASE_PERFORMANCE_CAPABILITY_CHECK_RATE = 1;

    /**
     * Days between size checks.
     */
    private static final int DATABASE_SIZE_CAPABILITY_CHECK_RATE = 1;

    /**
     * Fixed task id, so getTaskSchedule and removeTask can find this task again later. The alive
     * task gets a random UUID instead.
     */
    private static final String SCHEDULED_TASK_DATABASE_PERFORMANCE_CAPABILITY_CHECK_UUID = "5013318645464844B3D726BFB75D4017";

    private static final String SCHEDULED_TASK_DATABASE_SIZE_CAPABILITY_CHECK_UUID = "E8D839F4A7134B2D834DD1623DB55F87";

    /**
     * The comparison is strictly greater, so 101 used workloads raise the alarm and 100 do not.
     */
    private static final int INTERNAL_DATABASE_PROTECTED_WORKLOADS_LIMIT = 100;

    /**
     * Two GiB, which is 2,147,483,648 bytes. The 2L makes the product long, because the int result
     * would exceed Integer.MAX_VALUE (2,147,483,647) and overflow.
     */
    private static final long DATABASE_SIZE_LIMIT = 2L * 1024 * 1024 * 1024;

    @PostConstruct
    private void init() {
        // Runs after field injection, because alerter is not yet set in the constructor.
        alerter.addListenersForInstance(this);
    }

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // In multitenancy mode nothing is initialised here, for any tenant.
        if(MultitenancyInfoService.isMultitenancyModeEnabled()) {
            // ignore
            return;
        }
        // Only the master tenant's startup enable initialises the service, so other enables of the
        // master tenant skip it.
        if (request.isMasterTenant() && request.isStartup()) {
            externalDatabaseService.initialize();
        }
    }

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(request.getTid(), request.isMasterTenant());
        // The two branches are exclusive on isEmbedded, and a non-master tenant gets neither.
        if (request.isMasterTenant() && !dc.isEmbedded()) {
            updateProductAlivePeriodically();
        }
        if(request.isMasterTenant() && dc.isEmbedded()) {
            // Throwable is caught so a scheduling failure is reported through the alerter rather
            // than thrown out of the lifecycle callback.
            try {
                // setup periodical checks only for embedded-database
                setupPeriodicDatabaseCapabilityCheck();
            } catch(Throwable t) {
                alerter.error(t);
            }
        }
    }

    private void updateProductAlivePeriodically() {
        String nameCheckAvailable = Lang.get("services.externaldatabase.update.product.alive.periodically.task");
        // A new random id is created on every call, and the task is queued under its localised
        // name through queueUnique.
        Schedule scheduleCheckAvailable = Schedule.createPeriodical(
                UUID.randomUUID(),
                nameCheckAvailable,
                ScheduleConstants.EveryType.SECOND,
                PRODUCT_ALIVE_UPDATE_RATE,
                null
        ).beSilent().runNow();

        taskExecutorService.queueUnique(nameCheckAvailable, BasicAccountInfo.createSystem(), scheduleCheckAvailable, (TaskClosure) factory -> {
            try {
                RebootStateHolder state = rebootService.getRebootState();
                // During a reboot this run makes no database changes and simply returns.
                if(RebootStateHolder.STATE.REBOOTING.equals(state.getState())) {
                    // server is rebooting, we cannot make changes to database
                    return;
                }

                DatabaseSettings settings = externalDatabaseService.getCurrentDatabaseSettings();
                // The integration is picked from the registered DatabaseTypeServiceIntegration map
                // by the type in the current settings.
                DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(settings.getType());
                DatabaseConfiguration dc = databaseManagementService.getConfigurationFor("0", true);
                databaseManagementService.runCustomUpdate(dc, null, "config/updater.hibernate.cfg.xml", connection -> {
                    // With auto-commit on, the JDBC driver commits each statement of
                    // updateProductAlive without an explicit commit.
                    connection.setAutoCommit(true);
                    integration.updateProductAlive(connection);
                });
            } catch (Throwable t) {
                // Any failure in one run, including one from the lookups above, is reported here
                // instead of leaving the closure.
                alerter.error(t);
            }
        });
    }

    private void setupPeriodicDatabaseCapabilityCheck() {
        setupPeriodicDatabaseSizeCapabilityCheck();

        setupPeriodicDatabasePerformanceCapabilityCheck();
    }

    private void setupPeriodicDatabaseSizeCapabilityCheck() {
        try {
            // The check is not needed when an external database is in use or a size alarm already
            // exists. In either case any queued size task is removed.
            boolean skipNotification = externalDatabaseService.isExternalDatabaseUsed()
                    || alerter.exist(DatabaseSizeOverLimitEvent.class);

            if(skipNotification) {
                removePeriodicDatabaseSizeCapabilityCheck();
                return;
            }

            Schedule existingSchedule = taskExecutorService.getTaskSchedule(SCHEDULED_TASK_DATABASE_SIZE_CAPABILITY_CHECK_UUID);
            // If a schedule with the fixed id is already there, this returns, so repeated enables
            // do not queue a second task.
            if(existingSchedule != null) {
                return;
            }

            String taskName = Lang.get("services.externaldatabase.task.check.database.size.periodically");
            String lastCheckDate = settingsService.getValue("system.database.size.capability.checked");
            // The stored value is DateTime.toString output and is parsed back here. It is null if
            // no check has run yet, and the parsed time becomes the schedule's reference time.
            DateTime referenceTime = lastCheckDate != null ? DateTime.parse(lastCheckDate) : null;
            Schedule scheduleCheck = Schedule.createPeriodical(
                    SCHEDULED_TASK_DATABASE_SIZE_CAPABILITY_CHECK_UUID,
                    taskName,
                    ScheduleConstants.EveryType.DAY,
                    DATABASE_SIZE_CAPABILITY_CHECK_RATE,
                    referenceTime
            ).beSilent().runNow();

            taskExecutorService.queueUnique(taskName, BasicAccountInfo.createSystem(), scheduleCheck, (TaskClosure) factory -> {
                try {
                    // The alarm is checked again on each run, because an earlier run may have
                    // raised it. Once it exists, the task removes itself.
                    boolean notifiedAlready = alerter.exist(DatabaseSizeOverLimitEvent.class);
                    if(notifiedAlready) {
                        // stop if been done already
                        removePeriodicDatabaseSizeCapabilityCheck();
                    } else {
                        runPeriodicDatabaseSizeCapabilityCheck();
                    }
                } catch(Exception e) {
                    alerter.error(e);
                } finally {
                    // The finally block records the check time even when the check threw. Its own
                    // try keeps a settings failure from escaping the finally.
                    try {
                        DateTime now = DatetimeUtils.getCurrentDatetime();
                        settingsService.setValue("system.database.size.capability.checked", now.toString());
                    } catch (Exception e) {
                        alerter.error(e);
                    }
                }
            });
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void runPeriodicDatabaseSizeCapabilityCheck() {
        // For example, a 3 GiB file raises the alarm, while a missing file counts as 0 bytes and
        // raises nothing.
        if (getDatabaseSize() > DATABASE_SIZE_LIMIT) {
            alerter.alarmWarning(EventConstants.SOURCE.EXTERNAL_DATABASE, new DatabaseSizeOverLimitEvent());
        }
    }

    private void removePeriodicDatabaseSizeCapabilityCheck() {
        taskExecutorService.removeTask(SCHEDULED_TASK_DATABASE_SIZE_CAPABILITY_CHECK_UUID);
    }

    /**
     * Works the same way as the size setup, with its own task id, settings key and
     * DatabaseLoadOverLimitEvent.
     */
    private void setupPeriodicDatabasePerformanceCapabilityCheck() {
        try {
            boolean skipNotification = externalDatabaseService.isExternalDatabaseUsed()
                    || alerter.exist(DatabaseLoadOverLimitEvent.class);

            if(skipNotification) {
                removePeriodicDatabasePerformanceCapabilityCheck();
                return;
            }

            Schedule existingSchedule = taskExecutorService.getTaskSchedule(SCHEDULED_TASK_DATABASE_PERFORMANCE_CAPABILITY_CHECK_UUID);
            if(existingSchedule != null) {
                return;
            }

            String taskName = Lang.get("services.externaldatabase.task.check.database.performance.periodically");
            String lastCheckDate = settingsService.getValue("system.database.performance.capability.checked");
            DateTime referenceTime = lastCheckDate != null ? DateTime.parse(lastCheckDate) : null;
            Schedule scheduleCheck = Schedule.createPeriodical(
                    SCHEDULED_TASK_DATABASE_PERFORMANCE_CAPABILITY_CHECK_UUID,
                    taskName,
                    ScheduleConstants.EveryType.DAY,
                    DATABASE_PERFORMANCE_CAPABILITY_CHECK_RATE,
                    referenceTime
            ).beSilent().runNow();

            taskExecutorService.queueUnique(taskName, BasicAccountInfo.createSystem(), scheduleCheck, (TaskClosure) factory -> {
                try {
                    // As with the size check, the task removes itself once a load alarm exists.
                    boolean notifiedAlready = alerter.exist(DatabaseLoadOverLimitEvent.class);
                    if(notifiedAlready) {
                        // stop if been done already
                        removePeriodicDatabasePerformanceCapabilityCheck();
                    } else {
                        runPeriodicDatabasePerformanceCapabilityCheck();
                    }
                } catch(Exception e) {
                    alerter.error(e);
                } finally {
                    try {
                        DateTime now = DatetimeUtils.getCurrentDatetime();
                        settingsService.setValue("system.database.performance.capability.checked", now.toString());
                    } catch (Exception e) {
                        alerter.error(e);
                    }
                }
            });
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void runPeriodicDatabasePerformanceCapabilityCheck() {
        int totalUsedWorkloads = licensingService.getTotalUsedWorkloads(null);
        // Compared against INTERNAL_DATABASE_PROTECTED_WORKLOADS_LIMIT with a strict greater-than.
        if (totalUsedWorkloads > INTERNAL_DATABASE_PROTECTED_WORKLOADS_LIMIT) {
            alerter.alarmWarning(EventConstants.SOURCE.EXTERNAL_DATABASE, new DatabaseLoadOverLimitEvent());
        }
    }

    private void removePeriodicDatabasePerformanceCapabilityCheck() {
        taskExecutorService.removeTask(SCHEDULED_TASK_DATABASE_PERFORMANCE_CAPABILITY_CHECK_UUID);
    }

    private long getDatabaseSize() {
        // Uses the same configuration call as the alive task, with "0" and the master flag.
        DatabaseConfiguration dc = databaseManagementService.getConfigurationFor("0", true);
        File masterDb = dc.getH2DatabaseFile();
        // Returns the H2 file's length in bytes, or 0 when the file does not exist.
        return masterDb.exists() ? masterDb.length() : 0;
    }
}
