/*
 * Ties activity housekeeping to the tenant lifecycle. On tenantEnable it registers a unique,
 * silent task that repeats every hour and deletes activities older than the retention setting. On
 * tenantAfterEnable it queues a one-off task that asks ActivityService to clean up activities
 * still marked as running. Both jobs run as system through RunAsClosure, and the one-off cleanup
 * reports failures to the alerter instead of throwing them.
 */
package com.company.product.services.activity.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActivityEventHandlingService implements TenantLifecycleAware {

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private ActivityService activityService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        scheduleActivityRemoval();
    }

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        // The request is captured by the task so that the cleanup later runs as system for that
        // request's tenant id.
        taskExecutorService.queue(Lang.get("activity.startup.clean"), null, factory -> {
            cleanCrashedRunningActivities(request);
        });

    }

    private void scheduleActivityRemoval() {
        String name = Lang.get("activity.scheduling.service.removal");

        // Registered with queueUnique under the localized name, with master-system account info
        // and a fresh random schedule id. The schedule repeats every 1 hour and is made silent
        // with beSilent.
        taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
                Schedule.createPeriodical(
                        UUID.randomUUID(),
                        name,
                        ScheduleConstants.EveryType.HOUR, 1, null
                ).beSilent(),
                (TaskClosure) factory -> killExpiredActivities());
    }

    private void killExpiredActivities() {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // The setting holds the retention period in days as text. A missing or non-numeric
                // value makes parseInt throw before anything is removed. A value of 30 removes
                // activities older than now minus 30 days.
                String daysStr = settingsService.getValue("system.job.executions.store.days");
                int ttlDays = Integer.parseInt(daysStr);

                DateTime dateTime = new DateTime().minusDays(ttlDays);
                activityService.removeOlderThan(dateTime);
                return null;
            }
        }.runAsSystemNoException();
    }

    /**
     * Runs as system under the request's tenant id, so the cleanup sees that tenant's activities.
     */
    private void cleanCrashedRunningActivities(TenantLifecycleRequest request) {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                try {
                    activityService.cleanCrashedRunningActivities();
                } catch (Throwable t) {
                    // Failures go to the alerter instead of being thrown from the queued task.
                    alerter.error(t);
                }

                return null;
            }
        }.runAsSystemNoException(request.getTid());
    }

}
