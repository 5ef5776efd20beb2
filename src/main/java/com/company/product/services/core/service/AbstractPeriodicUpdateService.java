/*
 * Runs a subclass's discovery work on a per-tenant interval, driven by a silent schedule that
 * fires every minute. setupPeriodicUpdates must be called first: it stores the settings key for
 * the interval and queues the task, whose callback runPeriodicDiscoveryInternal does nothing while
 * an auto update runs, and otherwise calls runPeriodicDiscovery for each enabled tenant whose last
 * run is older than its configured interval. The last-run times live in a TenantLocal that
 * hasNextRun also reads, so handleAutoUpdateConflict can report a skip event for each enabled
 * local tenant that is due.
 */
package com.company.product.services.core.service;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.autoupdate.core.AutoUpdateService;
import com.company.product.services.autoupdate.core.integration.AutoupdateScheduledOperationManagementIntegration;
import com.company.product.services.autoupdate.core.integration.HandleScheduleConflictCallback;
import com.company.product.services.core.event.ProductUpdateSkipScheduledRefreshEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;

import java.util.Map;
import java.util.UUID;

import org.joda.time.LocalDateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractPeriodicUpdateService implements AutoupdateScheduledOperationManagementIntegration {

    @Autowired
    protected TaskExecutorService taskExecutorService;

    @Autowired
    protected MultitenancyInfoService multitenancyInfoService;

    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    @Autowired
    protected AutoUpdateService autoUpdateService;
    /**
     * Period for the MINUTE schedule, so the task ticks once a minute; the configured interval
     * only decides whether a tick does any work.
     */
    private static final int DEFAULT_PERIOD = 1;
    /**
     * Last discovery time per tenant; null means it has never run or the interval is negative, and
     * either case makes the tenant due as soon as the interval is non-negative.
     */
    private final TenantLocal<LocalDateTime> periodicUpdatesWaitTimer = new TenantLocal<>();
    /**
     * Stays null until setupPeriodicUpdates runs, and while it is null hasNextRun returns false.
     */
    private String configPropertyName;

    @Override
    public void handleAutoUpdateConflict(Schedule target, int minutesSpent, final HandleScheduleConflictCallback callback) {
        Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenants();
        for (final String tid : tenants.keySet()) {
            // Each check runs as system for tenant tid, so the timer and setting read inside
            // hasNextRun are this tenant's.
            new RunAsClosureNoReturn() {
                @Override
                public void execute() {
                    // re-check, the tenant may have been disabled meanwhile
                    boolean isStillEnabled = MultitenancyInfoService.isEnabled(tid);
                    // The callback can fire once per due tenant, so one conflict may produce
                    // several skip events, each named by getActionName.
                    if(isStillEnabled && hasNextRun()) {
                        callback.handle(new ProductUpdateSkipScheduledRefreshEvent(getActionName()));
                    }
                }
            }.runAsSystemNoException(tid);
        }
    }

    /**
     * Label carried by the skip event sent to the conflict callback.
     */
    protected abstract String getActionName();
    /**
     * Per-tenant work, called inside that tenant's system context only when its interval has
     * elapsed.
     */
    protected abstract void runPeriodicDiscovery() throws GenericServiceException;

    protected void setupPeriodicUpdates(String taskName, String propertyName) {
        this.configPropertyName = propertyName;

        // A fresh random id is used on every call, and the schedule is made silent.
        Schedule schedule = Schedule.createPeriodical(UUID.randomUUID(), taskName, ScheduleConstants.EveryType.MINUTE, DEFAULT_PERIOD, null).beSilent();

        // Queued under the master system account; each firing runs runPeriodicDiscoveryInternal.
        this.taskExecutorService.queueUnique(taskName, BasicAccountInfo.createMasterSystem(), schedule,
                (TaskClosure) factory -> runPeriodicDiscoveryInternal());
    }

    private void runPeriodicDiscoveryInternal() {
        // The whole tick is skipped and no timer changes, so tenants that are due run on the first
        // tick after the auto update ends.
        if (this.autoUpdateService.isAutoUpdateRunning()) {
            return;
        }

        Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();
        for (final String tid : tenants.keySet()) {
            new RunAsClosureNoReturn() {
                @Override
                public void execute() throws Exception {
                    // re-check so that disabling during runtime takes effect
                    boolean isStillEnabled = MultitenancyInfoService.isEnabled(tid);
                    if(!isStillEnabled) {
                        return;
                    }

                    // The interval in seconds; SettingsConstants.STOP is the fallback passed to
                    // the settings lookup.
                    Integer seconds = settingsService.getIntegerValue(configPropertyName, SettingsConstants.STOP);
                    // Intervals over an hour are rounded to whole hours: 5400 gives 1.5, rounded
                    // to 2, so 7200; 4000 gives about 1.11, so 3600.
                    if(seconds > 60*60) {
                        seconds = Math.round((seconds / 3600f)) * 3600;
                    }
                    // A negative interval turns discovery off for the tenant and clears its timer.
                    if(seconds < 0){
                        periodicUpdatesWaitTimer.set(null);
                    } else {
                        LocalDateTime lastRun = periodicUpdatesWaitTimer.get();
                        LocalDateTime now = LocalDateTime.now();

                        // Due when never run or when lastRun plus the interval is strictly before
                        // now; with 300 seconds and a run at 10:00:00, the 10:05:00 tick is not
                        // due and the 10:06:00 tick is. Zero runs on every tick.
                        if (lastRun == null || lastRun.plusSeconds(seconds).isBefore(now)) {
                            // The timer is stamped before the work runs, so a run that throws
                            // still waits a full interval.
                            periodicUpdatesWaitTimer.set(DatetimeUtils.getCurrentDatetime().toLocalDateTime());
                            runPeriodicDiscovery();
                        }
                    }
                }
            }.runAsSystemNoException(tid);
        }

        // Drops timer entries for tenants outside this tick's set, so a re-enabled tenant starts
        // as never run.
        periodicUpdatesWaitTimer.removeAllExcept(tenants.keySet());
    }

    /**
     * The same due test as a tick, for the current tenant only, using the setting as stored
     * without the hour rounding.
     */
    private boolean hasNextRun() {
        if(configPropertyName == null) {
            return false;
        }

        LocalDateTime lastRun = periodicUpdatesWaitTimer.get();
        LocalDateTime now = LocalDateTime.now();
        Integer seconds = settingsService.getIntegerValue(configPropertyName, SettingsConstants.STOP);

        return seconds >= 0 && (lastRun == null || lastRun.plusSeconds(seconds).isBefore(now));
    }
}
