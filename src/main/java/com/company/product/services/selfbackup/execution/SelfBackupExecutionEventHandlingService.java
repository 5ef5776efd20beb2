/*
 * Connects the self-backup events to SelfBackupExecutionService. At startup it attaches its
 * listener methods to the alerter, closes executions left open and queues a cleanup task. After
 * that, each event becomes a call that creates or finishes an execution. Every call is wrapped so
 * that a failure is reported to the self-backup alerter rather than thrown.
 */
package com.company.product.services.selfbackup.execution;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.selfbackup.core.event.BackupSystemFailedAlarm;
import com.company.product.services.selfbackup.core.event.BackupSystemFinishedEvent;
import com.company.product.services.selfbackup.core.event.BackupSystemStartedEvent;
import com.company.product.services.selfbackup.core.event.BackupSystemStoppedEvent;
import com.company.product.services.selfbackup.execution.model.SelfBackupExecution;
import com.company.product.services.settings.core.SettingsConstants;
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

/**
 * Keeps the self-backup execution history: an execution is opened when a self-backup starts and
 * closed with its outcome when it finishes, stops or fails. Executions left open by a previous run
 * of the product are failed on startup, and executions older than the store period are removed.
 */
@Service
public class SelfBackupExecutionEventHandlingService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterSelfBackup")
    private Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private SelfBackupExecutionService selfBackupExecutionService;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Self-backup runs only outside multitenancy mode.
        if (MultitenancyInfoService.isMultitenancyModeEnabled() || !request.isStartup()) {
            // Also returns for any tenant enable that is not the startup call, so listeners are
            // added and the cleanup is queued only then.
            return;
        }
        // Adds this object as a listener with the self-backup alerter. The event methods below are
        // tied to this registration.
        alerter.addListenersForInstance(this);
        selfBackupExecutionService.failNotFinishedExecutions();
        scheduleExpiredExecutionsRemoval();
    }

    private void scheduleExpiredExecutionsRemoval() {
        String name = Lang.get("services.selfbackup.execution.task.remove.expired");
        // Repeats every 6 hours. The schedule gets a new random uuid on each startup.
        Schedule schedule = Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.HOUR, 6, null).beSilent().runNow();
        // Queued under the localized task name and run as the master system account.
        taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(), schedule, (TaskClosure) factory -> {
            try {
                // The store period is read on every run, so a changed setting applies at the next
                // run. For example, 30 removes executions older than now minus 30 days. A value
                // that is not a number makes parseInt throw, and that is caught below.
                int ttlDays = Integer.parseInt(settingsService.getValue(SettingsConstants.SYSTEM_SELF_BACKUP_EXECUTIONS_STORE_DAYS));
                selfBackupExecutionService.removeOlderThan(new DateTime().minusDays(ttlDays));
            } catch (Throwable t) {
                alerter.error(t);
            }
        });
    }

    @EventListener
    private void onBackupSystemStarted(BackupSystemStartedEvent event) {
        try {
            // Each start opens a new execution record. None of the event's fields are used.
            selfBackupExecutionService.createExecution();
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @EventListener
    private void onBackupSystemFinished(BackupSystemFinishedEvent event) {
        finish(SelfBackupExecution.STATE.SUCCEEDED);
    }

    @EventListener
    private void onBackupSystemStopped(BackupSystemStoppedEvent event) {
        finish(SelfBackupExecution.STATE.STOPPED);
    }

    @EventListener
    private void onBackupSystemFailed(BackupSystemFailedAlarm event) {
        finish(SelfBackupExecution.STATE.FAILED);
    }

    /**
     * Shared by the three end events, where the outcome alone picks the stored state. A failure
     * here is alerted, not thrown.
     */
    private void finish(SelfBackupExecution.STATE state) {
        try {
            selfBackupExecutionService.finishExecution(state);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
