/*
 * Registers two silent periodic tasks with TaskExecutorService, both running as the master system
 * account. The tasks call DataCollectorService to update running states and to remove old data.
 * Registration happens only on the startup enable of the master tenant.
 */
package com.company.product.services.aptare.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Keeps the data collector's job step logs of every tenant up to date: once the master tenant is
 * enabled at startup, a task marks the steps that still run, every few minutes, and another drops
 * the logs older than each tenant keeps its job executions, once a day. Both walk all tenants
 * themselves.
 */
@Service("dataCollectorEventHandlingService")
public class DataCollectorEventHandlingService implements TenantLifecycleAware {

    /**
     * Fixed identifiers of the two schedules; being constants, they are the same on every restart.
     */
    private static final String UPDATE_RUNNING_STATE_UUID = "5A0D8B64F1E24C0B9E3F4A7C2D6B1E08";
    private static final String REMOVE_OLD_DATA_UUID = "C3E1F7A2B9D64E5F8A0B1C2D3E4F5A6B";
    private static final int UPDATE_RUNNING_STATE_MINUTES = 5;
    private static final int REMOVE_OLD_DATA_HOURS = 24;

    @Autowired
    @Qualifier("AlerterDataCollector")
    private Alerter alerter;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private DataCollectorService dataCollectorService;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Both conditions must hold; any other enable returns before scheduling anything.
        if (!(request.isStartup() && request.isMasterTenant())) {
            return;
        }
        String runningStateTask = Lang.get("aptare.scheduling.service.task.running.state");
        Schedule runningStateSchedule = Schedule.createPeriodical(UPDATE_RUNNING_STATE_UUID, runningStateTask,
                ScheduleConstants.EveryType.MINUTE, UPDATE_RUNNING_STATE_MINUTES, null).beSilent();
        // The same localized name labels both the queued task and its schedule.
        taskExecutorService.queueUnique(runningStateTask, BasicAccountInfo.createMasterSystem(), runningStateSchedule,
                (TaskClosure) properties -> dataCollectorService.updateRunningState());

        String cleanupTask = Lang.get("aptare.scheduling.service.task.cleanup");
        // Repeats every 24 hours and, unlike the running-state schedule, is marked runNow.
        Schedule cleanupSchedule = Schedule.createPeriodical(REMOVE_OLD_DATA_UUID, cleanupTask,
                ScheduleConstants.EveryType.HOUR, REMOVE_OLD_DATA_HOURS, null).beSilent().runNow();
        taskExecutorService.queueUnique(cleanupTask, BasicAccountInfo.createMasterSystem(), cleanupSchedule,
                (TaskClosure) properties -> {
                    try {
                        // A DataCollectorServiceException goes to the data collector alerter and
                        // is swallowed, so a failed cleanup does not escape the closure. Other
                        // exceptions are not caught here.
                        dataCollectorService.removeOldData();
                    } catch (DataCollectorServiceException e) {
                        alerter.error(e);
                    }
                });
    }
}
