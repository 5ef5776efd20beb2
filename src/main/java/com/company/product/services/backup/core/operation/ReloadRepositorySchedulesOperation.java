/*
 * Keeps a backup repository's timed maintenance tasks (self-heal, verification, space reclaim,
 * attach and detach) in line with the desired schedules stored in its maintenance info. run reads
 * that info and passes each schedule to one of three helpers, which either queue a task under a
 * per-repository uuid or remove that task. The uuid is a fixed prefix followed by the repository
 * id, so removeSchedules and the two getters can find the same five tasks from the id alone. Each
 * queued task first records the time of its run attempt in the maintenance info, then calls the
 * matching attach, detach or maintenance operation.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reload operation for repository maintenance based on the maintenance info properties. <p>
 */
@Component("ReloadRepositorySchedulesOperation")
public class ReloadRepositorySchedulesOperation extends AbstractRepositoryOperation {
    @Autowired
    private AttachRepositoryOperation attachRepositoryOperation;
    @Autowired
    private DetachRepositoryOperation detachRepositoryOperation;
    @Autowired
    private RunRepositoryMaintenanceOperation runRepositoryMaintenanceOperation;
    /**
     * Queued tasks are looked up, queued and removed through this service by uuid, and every
     * schedule change in this class goes through it.
     */
    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * Each prefix is joined to a repository id to form the uuid of one kind of task. The five
     * prefixes are different strings of equal length, so one repository gets five distinct keys
     * and keys of different repositories cannot clash.
     */
    private static final String SCHEDULED_TASK_SH_PREFIX = "8A9E9EF342E76C170142E76C17470000";
    private static final String SCHEDULED_TASK_C_PREFIX = "8A9E9EF342E76C170142E77323AC0001";

    private static final String SCHEDULED_TASK_V_PREFIX = "8A9E9EF643A096740143A09674280000";
    private static final String SCHEDULED_TASK_D_PREFIX = "8A9E9EF643A096740143A09674270000";
    private static final String SCHEDULED_TASK_A_PREFIX = "8A9E9EF643A096740143A09674260000";

    /**
     * Reloads the maintenance schedules based on the maintenance info properties of the backup repository.
     *
     * @param br Backup repository
     */
    public void run(BackupRepository br) {
        // If it is in master tenant, stop here:
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()) {
            // In multitenancy mode the master tenant only reports the skip and returns, leaving
            // any existing tasks as they are.
            alerter.l7info(Options.prefixedBy(br), "services.backup.repo.schedule.maintenance.skip");
            return;
        }

        // The queued lambdas capture the value assigned here, not the instance passed in by the
        // caller.
        br = gr.reattach(br);
        BackupRepositoryMaintenanceInfo shi = br.getMaintenanceInfo();
        // If there is no maintenance info, nothing is queued or removed.
        if (shi != null) {
            // Each call either queues the task or removes it, depending on its use flag.
            // Self-heal, verification and space reclaim share one helper that picks the task name
            // from the action.
            scheduleMaintenance(br, shi.getUseSelfHealScheduleDesired(), shi.getSelfHealScheduleDesired(),
                    getSelfHealingScheduleUuid(br.getId()), BackupService.REPO_ACTION.SELF_HEAL);
            scheduleMaintenance(br, shi.getUseVerificationScheduleDesired(), shi.getVerificationScheduleDesired(),
                    getVerificationScheduleUuid(br.getId()), BackupService.REPO_ACTION.VERIFICATION);
            scheduleMaintenance(br, shi.getUseConsolidationScheduleDesired(), shi.getConsolidationScheduleDesired(),
                    getSpaceReclaimScheduleUuid(br.getId()), BackupService.REPO_ACTION.SPACE_RECLAIM);
            scheduleDetach(br, shi.getUseDetachScheduleDesired(), shi.getDetachScheduleDesired());
            scheduleAttach(br, shi.getUseDetachScheduleDesired(), shi.getAttachScheduleDesired());
        }
    }

    /**
     * Removes the schedulers for the repository with the specified id.
     *
     * @param backupRepositoryId Backup repository id
     */
    public void removeSchedules(Long backupRepositoryId) {
        taskExecutorService.removeTasks(CollectionUtils.arl(getSelfHealingScheduleUuid(backupRepositoryId),
                getVerificationScheduleUuid(backupRepositoryId),
                getSpaceReclaimScheduleUuid(backupRepositoryId),
                getAttachScheduleUuid(backupRepositoryId),
                getDetachScheduleUuid(backupRepositoryId)));
    }

    /**
     * Gets the repository maintenance schedule for the repo with the specified id
     *
     * @param backupRepositoryId Backup repository id
     * @return List of schedulers
     */
    public List<Schedule> getSchedules(Long backupRepositoryId) {
        return taskExecutorService.getTaskSchedules(CollectionUtils.arl(getSelfHealingScheduleUuid(backupRepositoryId),
                getVerificationScheduleUuid(backupRepositoryId),
                getSpaceReclaimScheduleUuid(backupRepositoryId),
                getAttachScheduleUuid(backupRepositoryId),
                getDetachScheduleUuid(backupRepositoryId)));
    }

    /**
     * Gets the repository maintenance schedule for the repo with the specified id along with the action target
     *
     * @param backupRepositoryId Backup repository id
     * @return Map with REPO action and the corresponding schedule
     */
    public Map<BackupService.REPO_ACTION, Schedule> getSchedulesWithAction(Long backupRepositoryId) {
        return CollectionUtils.<BackupService.REPO_ACTION, Schedule>map(
                BackupService.REPO_ACTION.SELF_HEAL,
                taskExecutorService.getTaskSchedule(getSelfHealingScheduleUuid(backupRepositoryId)),
                BackupService.REPO_ACTION.VERIFICATION,
                taskExecutorService.getTaskSchedule(getVerificationScheduleUuid(backupRepositoryId)),
                BackupService.REPO_ACTION.SPACE_RECLAIM,
                taskExecutorService.getTaskSchedule(getSpaceReclaimScheduleUuid(backupRepositoryId)),
                BackupService.REPO_ACTION.ATTACH,
                taskExecutorService.getTaskSchedule(getAttachScheduleUuid(backupRepositoryId)),
                BackupService.REPO_ACTION.DETACH,
                taskExecutorService.getTaskSchedule(getDetachScheduleUuid(backupRepositoryId)));
    }

    /**
     * The caller passes in the uuid and the action, and they must match. Only SELF_HEAL,
     * VERIFICATION and SPACE_RECLAIM are accepted here; any other action throws
     * FeatureNotSupportedException, but only when the use flag is set.
     */
    private void scheduleMaintenance(final BackupRepository br, Boolean itemUseSchedule, Schedule itemSchedule,
                                     String uuid, final BackupService.REPO_ACTION target) {
        // The Boolean is unboxed, so a null flag throws NullPointerException rather than counting
        // as false.
        if (itemUseSchedule) {
            String name = null;
            switch (target) {
                case SELF_HEAL:
                    name = "services.backup.repo.task.selfHeal";
                    break;
                case VERIFICATION:
                    name = "services.backup.repo.task.verification";
                    break;
                case SPACE_RECLAIM:
                    name = "services.backup.repo.task.consolidation";
                    break;
                default:
                    throw new FeatureNotSupportedException("unknown schedule target type");
            }
            // The queued schedule is the desired one carrying this task's uuid and a localized
            // name that includes the repository name. Both values take part in the equality check
            // that follows.
            Schedule newSchedule = Schedule.clone(itemSchedule).setUuid(uuid)
                    .setName(Lang.get(name, br.getName()))
                    .beChatty();
            Schedule existingSchedule = taskExecutorService.getTaskSchedule(uuid);
            // When the rebuilt schedule equals the one already queued under this uuid, the task is
            // left in place and only an info message is reported. This keeps a reload with
            // unchanged settings from queueing the task again.
            if (newSchedule.equals(existingSchedule)) {
                alerter.l7info("services.backup.same.schedule", br.getName(), target);
                return;
            }

            // The task runs as the system account. The deadline the executor hands to the lambda
            // is passed on to the maintenance run.
            taskExecutorService.queueUnique(uuid,
                    BasicAccountInfo.createSystem(),
                    newSchedule,
                    (factory, deadline) -> {
                        try {
                            // The attempt time is written before the run starts, so it is recorded
                            // even when the run fails. This call catches its own errors, so a
                            // failed write never stops the run.
                            markLastScheduledMaintenanceRunAttempt(br, target);
                            runRepositoryMaintenanceOperation.runScheduledMaintenance(br, target, deadline);
                        } catch (BackupServiceException e) {
                            // Only BackupServiceException is reported here; any other exception
                            // leaves the lambda.
                            alerter.error(e);
                        }
                    });
        } else {
            // Turning the flag off removes the task by uuid, whether or not one was queued.
            taskExecutorService.removeTask(uuid);
        }
    }

    /**
     * Same queue, compare or remove steps as the maintenance helper, but with the attach uuid and
     * name. The task calls the attach operation and passes no deadline.
     */
    private void scheduleAttach(final BackupRepository br, Boolean itemUseSchedule, Schedule itemSchedule) {
        String uuid = getAttachScheduleUuid(br.getId());
        if (itemUseSchedule) {
            Schedule newSchedule = Schedule.clone(itemSchedule).setUuid(uuid)
                    .setName(Lang.get("services.backup.repo.task.attach", br.getName()))
                    .beChatty();
            Schedule existingSchedule = taskExecutorService.getTaskSchedule(uuid);
            if (newSchedule.equals(existingSchedule)) {
                alerter.l7info("services.backup.same.schedule", br.getName(), BackupService.REPO_ACTION.ATTACH);
                return;
            }

            taskExecutorService.queueUnique(uuid,
                    BasicAccountInfo.createSystem(),
                    newSchedule,
                    (factory, deadline) -> {
                        try {
                            markLastScheduledMaintenanceRunAttempt(br, BackupService.REPO_ACTION.ATTACH);
                            attachRepositoryOperation.runScheduledAttach(br);
                        } catch (BackupServiceException e) {
                            alerter.error(e);
                        }
                    }
            );
        } else {
            taskExecutorService.removeTask(uuid);
        }
    }

    /**
     * Mirrors the attach helper for detach: it uses the detach uuid and name, and the task calls
     * the detach operation.
     */
    private void scheduleDetach(final BackupRepository br, Boolean itemUseSchedule, Schedule itemSchedule) {
        String uuid = getDetachScheduleUuid(br.getId());
        if (itemUseSchedule) {
            Schedule newSchedule = Schedule.clone(itemSchedule).setUuid(uuid)
                    .setName(Lang.get("services.backup.repo.task.detach", br.getName()))
                    .beChatty();
            Schedule existingSchedule = taskExecutorService.getTaskSchedule(uuid);
            if (newSchedule.equals(existingSchedule)) {
                alerter.l7info("services.backup.same.schedule", br.getName(), BackupService.REPO_ACTION.DETACH);
                return;
            }

            taskExecutorService.queueUnique(uuid,
                    BasicAccountInfo.createSystem(),
                    newSchedule,
                    (factory, deadline) -> {
                        try {
                            markLastScheduledMaintenanceRunAttempt(br, BackupService.REPO_ACTION.DETACH);
                            detachRepositoryOperation.runScheduledDetach(br);
                        } catch (BackupServiceException e) {
                            alerter.error(e);
                        }
                    }
            );
        } else {
            taskExecutorService.removeTask(uuid);
        }
    }

    /**
     * Stamps the current time into the attempt field that belongs to the action. For example,
     * VERIFICATION sets the last scheduled verification run attempt, then the maintenance info is
     * saved inside the write block.
     */
    private void markLastScheduledMaintenanceRunAttempt(final BackupRepository br, final BackupService.REPO_ACTION target) {
        try {
            final BackupRepository localBr = gr.reattach(br);
            gr.write(() -> {
                BackupRepositoryMaintenanceInfo shi = localBr.getMaintenanceInfo();
                DateTime now = DatetimeUtils.getCurrentDatetime();
                switch (target) {
                    case SELF_HEAL:
                        shi.setLastScheduledSelfHealRunAttempt(now);
                        break;
                    case VERIFICATION:
                        shi.setLastScheduledVerificationRunAttempt(now);
                        break;
                    case SPACE_RECLAIM:
                        shi.setLastScheduledConsolidationRunAttempt(now);
                        break;
                    case ATTACH:
                        shi.setLastScheduledAttachRunAttempt(now);
                        break;
                    case DETACH:
                        shi.setLastScheduledDetachRunAttempt(now);
                        break;
                    default:
                        // Any action outside the five handled cases throws. The outer catch
                        // reports it, so no field is stamped and the caller goes on.
                        throw new FeatureNotSupportedException("unknown schedule target type");
                }
                gr.save(shi);
            });
        } catch (Throwable t) {
            // Every failure, including Errors, is reported and swallowed, so stamping never blocks
            // the scheduled work.
            alerter.error(t);
        }
    }

    /**
     * For repository id 42 the result is the self-heal prefix followed by the characters "42".
     * removeSchedules, getSchedules and getSchedulesWithAction rebuild the same strings to find
     * the task.
     */
    private String getSelfHealingScheduleUuid(Long backupRepositoryId) {
        return SCHEDULED_TASK_SH_PREFIX + backupRepositoryId;
    }

    private String getVerificationScheduleUuid(Long backupRepositoryId) {
        return SCHEDULED_TASK_V_PREFIX + backupRepositoryId;
    }

    private String getSpaceReclaimScheduleUuid(Long backupRepositoryId) {
        return SCHEDULED_TASK_C_PREFIX + backupRepositoryId;
    }

    private String getDetachScheduleUuid(Long backupRepositoryId) {
        return SCHEDULED_TASK_D_PREFIX + backupRepositoryId;
    }

    private String getAttachScheduleUuid(Long backupRepositoryId) {
        return SCHEDULED_TASK_A_PREFIX + backupRepositoryId;
    }
}
