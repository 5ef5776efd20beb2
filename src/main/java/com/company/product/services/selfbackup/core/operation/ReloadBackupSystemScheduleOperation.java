/*
 * Turns the daily schedule string from the self-backup options into a recurring system task that
 * runs a system backup, kept under one fixed task id so that only one such task exists. run either
 * queues a new task or removes the old one when the schedule is switched off, and getSchedule
 * reads back whatever is queued under that id. Each firing first stamps the attempt time into the
 * stored options, which later reschedules pass in as the reference time. It then checks the
 * license and hands the current targets to RunBackupSystemOperation asynchronously.
 */
package com.company.product.services.selfbackup.core.operation;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.selfbackup.core.call.StartBackupSystemRequest;
import com.company.product.services.selfbackup.core.model.SelfBackupOptions;
import com.company.product.services.util.maintenance.core.operations.AbstractOperation;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReloadBackupSystemScheduleOperation extends AbstractOperation {

    @Autowired
    private RunBackupSystemOperation backupSystemOperation;
    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private LicensingService licensingService;

    /**
     * Task id shared by run, getSchedule, queueUnique and removeTask; a task queued under a
     * different value would no longer be found or replaced.
     */
    private static final String SCHEDULED_TASK_BACKUP_SYSTEM = "EFE80F2B39694299977E70E079A5505C";

    public void run(SelfBackupOptions _options) {
        scheduleBackupSystem(ScheduleUtils.fromDailyScheduleString(_options.getSchedule()), SCHEDULED_TASK_BACKUP_SYSTEM);
    }

    public Schedule getSchedule() {
        return taskExecutorService.getTaskSchedule(SCHEDULED_TASK_BACKUP_SYSTEM);
    }

    private void scheduleBackupSystem(Schedule schedule, String uuid) {
        // An on value of zero or less means the schedule is disabled, so the queued task is
        // removed instead of being rebuilt.
        if (schedule.getOn() > 0) {
            DateTime referenceTime = selfBackupService.getSelfBackupOptions().getLastScheduledRunAttempt();
            Schedule newSchedule = Schedule.createDaily(uuid, Lang.get("selfbackup.backup.system.schedule"), schedule.getStartTime(), null, schedule.resolveTimezone(), schedule.getOn(), referenceTime, null, schedule.getEvery()).beChatty();
            Schedule existingSchedule = taskExecutorService.getTaskSchedule(uuid);

            // Returns early with an info message when the rebuilt schedule equals the queued one,
            // so only a changed schedule reaches queueUnique.
            if (existingSchedule != null && newSchedule.equals(existingSchedule)) {
                alerter.l7info("selfbackup.backup.system.same.schedule");
                return;
            }

            taskExecutorService.queueUnique(uuid, BasicAccountInfo.createSystem(), newSchedule, (TaskClosure) factory -> {
                // The attempt is stamped before the license check, so a firing that the license
                // blocks still counts as an attempt.
                markLastScheduledRunAttempt();
                if (!licensingService.canDo(LicensingConstants.PROPERTY.SELF_BACKUP_CAN_START, true)) {
                    return;
                }
                // Targets and the password id are read when the task fires, not when it is
                // scheduled, so later option changes take effect without rescheduling.
                List<BackupRepository> brList = selfBackupService.getSelfBackupTargets();
                Long protectionPasswordId = selfBackupService.getSelfBackupOptions().getEncryptionPasswordId();
                if (brList.size() > 0) {
                    StartBackupSystemRequest request = new StartBackupSystemRequest(brList, protectionPasswordId);
                    request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.SCHEDULE);
                    backupSystemOperation.run(request);
                }
            });
        } else {
            taskExecutorService.removeTask(uuid);
        }
    }

    private void markLastScheduledRunAttempt() {
        try {
            gr.write(() -> {
                DateTime now = DatetimeUtils.getCurrentDatetime();
                SelfBackupOptions sbOptions = selfBackupService.getSelfBackupOptions().setLastScheduledRunAttempt(now).setUpdated(now);
                gr.save(sbOptions);
            });
        } catch (Throwable t) {
            // A failure to save the timestamp is only reported, and the closure still goes on to
            // start the backup.
            alerter.error(t);
        }
    }

}
