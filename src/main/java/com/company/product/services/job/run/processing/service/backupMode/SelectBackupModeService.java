/*
 * Decides, for one source object in a job run, whether to make a full or an incremental backup
 * and, for a full backup, whether it is ACTIVE or SYNTHETIC. The five-argument
 * doSelectFullBackupMode picks a route. If the integration registered for the job's hv type keeps
 * savepoints outside the backup repository, the integration's last full backup date is fed into
 * the date-based overload, and no full mode is chosen. Otherwise the repository route weighs the
 * first run, savepoint corruption, differential tracking, manual versus scheduled runs, a failed
 * previous full and encryption changes. Schedules are checked in the job's timezone, detached Job
 * instances are reattached inside gr read closures, and failures surface as
 * SelectBackupModeServiceException.
 */
package com.company.product.services.job.run.processing.service.backupMode;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.job.JobConstants.FULL_BACKUP_MODE;
import com.company.product.dto.Pair;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobExecution.model.JobExecution.BACKUP_TYPE;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobOptions.DIFFERENTIAL_TRACKING_MODE;
import com.company.product.services.job.management.core.model.JobOptions.RUN_SETTINGS_TYPE;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.integration.JobObjectRunStrategyIntegration;
import com.company.product.services.job.summary.facade.util.EncryptionContext;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.Savepoint.CHECK_STATE;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import static com.company.product.services.core.dao.Restriction.desc;
import static com.company.product.services.core.facade.DtoHelperService.convertTo;
import static com.company.product.utils.CollectionUtils.isNotNullAndNotEmpty;

@Service
public class SelectBackupModeService {

    /**
     * Receives the l7info trace messages, keyed by message id, that record why each mode was
     * chosen.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;
    /**
     * Loads entities by id, reattaches the detached Job and runs the read closures used below.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private SavepointService savepointService;
    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    /**
     * Selects the backup mode, depending on whether the job's savepoints are stored in the backup repository.
     */
    public SelectBackupModeResponse doSelectFullBackupMode(Long jobExecutionId, final Job job, final SourceObject sourceObject,
            DateTime jobExecutionAdded, boolean beforeCreatedStep)
            throws SelectBackupModeServiceException {
        // Any Throwable from either route, Errors included, is wrapped so callers handle one
        // checked exception type.
        try {
            SelectBackupModeResponse fullBackupResponse;
            IntegrationHolder<JobObjectRunStrategyIntegration> jobObjectRunStrategyIntegrations = integrationLocatorService.getIntegrations(JobObjectRunStrategyIntegration.class);
            // The integration route is taken only when an integration exists for the hv type and
            // it reports savepoints outside the repository; a job type with no integration falls
            // through to the repository route.
            if (jobObjectRunStrategyIntegrations.exists(job.getHvType()) && !jobObjectRunStrategyIntegrations.get(job.getHvType()).areSavepointStoredInBackupRepository()) {
                fullBackupResponse =
                        selectFullBackupModeForNonBackupRepositorySavepoints(jobObjectRunStrategyIntegrations.get(job.getHvType()),
                                job, jobExecutionId, jobExecutionAdded, sourceObject.getSourceVid());
            } else {
                fullBackupResponse =
                        selectFullBackupModeForBackupRepositorySavepoints(job, jobExecutionId, jobExecutionAdded, sourceObject,
                                beforeCreatedStep);
            }
            return fullBackupResponse;
        } catch (Throwable t) {
            throw new SelectBackupModeServiceException(t);
        }
    }

    /**
     * Checks run in priority order: the forced active-full cases, then the manual or scheduled
     * choice with the failed-full override, then the fallback for a missing mode, and last the
     * encryption-change override.
     */
    private SelectBackupModeResponse selectFullBackupModeForBackupRepositorySavepoints(Job job, Long jobExecutionId,
            DateTime jobExecutionAdded, SourceObject sourceObject, boolean beforeCreatedStep) throws Exception {
        FULL_BACKUP_MODE fullBackupMode = null;
        JobExecution jobExecution = gr.get(JobExecution.class, jobExecutionId);

        boolean isFullBackup;
        // A source object with no target vid has no backup object yet, so it counts as a first
        // run.
        boolean firstRun = sourceObject.getTargetVid() == null;
        // Only BACKUP and FILE_LEVEL jobs consult the differential tracking mode; for other job
        // types a NONE setting does not force a full.
        boolean hasDifferentialTrackingMode = Job.TYPE.BACKUP.equals(job.getType()) || Job.TYPE.FILE_LEVEL.equals(job.getType());
        boolean isDifferentialTrackingDisabled =
                DIFFERENTIAL_TRACKING_MODE.NONE.equals(job.getJobOptions().getDifferentialTrackingMode());
        // The corruption check needs the target backup object, so it is skipped on a first run by
        // short-circuit.
        boolean isLastSavepointCorruptedOrNotFound = !firstRun && isLastSavepointCorruptedOrNotFound(sourceObject);

        // Each of these cases forces an ACTIVE full; the alert names the first reason that
        // matched, and the encryption check below is never reached.
        if (firstRun || isLastSavepointCorruptedOrNotFound ||
                (hasDifferentialTrackingMode && isDifferentialTrackingDisabled)) {

            if (firstRun) {
                alerter.l7info("services.jobrunner.jo.action.backup.mode.no.target");
            } else if (isLastSavepointCorruptedOrNotFound) {
                alerter.l7info("services.jobrunner.jo.action.backup.mode.last.savepoint.invalid");
            } else {
                alerter.l7info("services.jobrunner.jo.action.backup.mode.diff.tracking.disabled");
            }

            isFullBackup = true;
            fullBackupMode = FULL_BACKUP_MODE.ACTIVE;
        } else {
            // Computed before the manual or scheduled split because a failed previous full forces
            // a full in both branches.
            boolean previousFullFailed = isPreviousFullFailed(job, sourceObject, beforeCreatedStep);

            // A manual run takes the backup type and full mode requested on the execution; a
            // scheduled run uses the job options and the full backup schedule.
            if (!jobExecution.getSummary().getScheduledRun()) {
                alerter.l7info("services.jobrunner.jo.action.backup.mode.manual");
                if (previousFullFailed) {
                    isFullBackup = true;
                } else {
                    // For example, a manual run that requests INCREMENTAL, with no failed previous
                    // full, gives isFullBackup false, but its full mode is still resolved because
                    // the response carries both values.
                    isFullBackup = jobExecution.getBackupType() == BACKUP_TYPE.FULL;
                }
                fullBackupMode = convertTo(FULL_BACKUP_MODE.class, jobExecution.getFullBackupMode());
            } else {
                if (previousFullFailed) {
                    isFullBackup = true;
                } else {
                    isFullBackup = shouldCreateFullBackup(job, sourceObject, jobExecutionAdded);
                }
                fullBackupMode = convertTo(FULL_BACKUP_MODE.class, job.getJobOptions().getFullBackupMode());
            }

            // When the chosen source gives no mode, the option is read again from a freshly
            // reattached Job, and SYNTHETIC is the last default.
            if (fullBackupMode == null) {
                job = gr.reattach(job);
                fullBackupMode = convertTo(FULL_BACKUP_MODE.class, job.getJobOptions().getFullBackupMode());
                if (fullBackupMode == null) {
                    fullBackupMode = FULL_BACKUP_MODE.SYNTHETIC;
                }
            }
            // a changed encryption setting forces an active full backup
            if (!isFullBackup || fullBackupMode != FULL_BACKUP_MODE.ACTIVE) {
                // The context pairs the current and previous encryption modes and password ids; if
                // the service reports a change, an incremental run or a synthetic full is upgraded
                // to an ACTIVE full.
                JobOptions jobOptions = job.getJobOptions();
                EncryptionContext encryptionContext =
                        new EncryptionContext(convertTo(ApiConstants.BACKUP_ENCRYPTION.class, jobOptions.getBackupEncryptionMode()),
                                convertTo(ApiConstants.BACKUP_ENCRYPTION.class,
                                        jobOptions.getPreviousBackupEncryptionMode()), jobOptions.getEncryptionPasswordId(),
                                jobOptions.getPreviousEncryptionPasswordId());
                boolean isChangedEncryption = savepointEncryptionOptionsService.isChangedEncryptionInfo(encryptionContext);
                if (isChangedEncryption) {
                    isFullBackup = true;
                    fullBackupMode = FULL_BACKUP_MODE.ACTIVE;
                }
            }
        }
        return new SelectBackupModeResponse(isFullBackup, fullBackupMode);
    }

    private SelectBackupModeResponse selectFullBackupModeForNonBackupRepositorySavepoints(
            JobObjectRunStrategyIntegration jobObjectRunStrategyIntegration, Job job, Long jobExecutionId,
            DateTime jobExecutionAdded, String sourceVid) throws SelectBackupModeServiceException {
        // Resolves the existing inventory item for the source vid so the integration can report
        // when that item's last full backup was made.
        Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(gr, sourceVid);
        DateTime lastFullBackupCreated = jobObjectRunStrategyIntegration.getLastFullBackupDate(sourceItem);
        SelectBackupModeResponse fullBackupResponse = doSelectFullBackupMode(jobExecutionId, job, jobExecutionAdded, lastFullBackupCreated);
        // The mode is rebuilt as null: on this route only the full or incremental choice is made.
        return new SelectBackupModeResponse(fullBackupResponse.isFullBackup(), null);
    }

    /**
     * Only the boolean half of the service's pair is used; the CHECK_STATE half is ignored.
     */
    private boolean isLastSavepointCorruptedOrNotFound(SourceObject sourceObject) throws SelectBackupModeServiceException {
        try {
            BackupObject targetBackupObject = (BackupObject) InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
            Pair<Boolean, CHECK_STATE> corruptedInfo =
                    savepointService.getLastSavepointCorruptedOrNotFound(targetBackupObject);
            return corruptedInfo.getOne();
        } catch (Throwable t) {
            throw new SelectBackupModeServiceException(t);
        }
    }

    /**
     * Decides between full and incremental backup from the date of the last full backup; no full backup mode is selected.
     */
    public SelectBackupModeResponse doSelectFullBackupMode(Long jobExecutionId, final Job job, DateTime jobExecutionAdded,
            DateTime lastFullBackupCreated) throws SelectBackupModeServiceException {
        try {
            boolean isFullBackup;
            JobExecution jobExecution = gr.get(JobExecution.class, jobExecutionId);
            // A manual run follows the requested backup type. A scheduled run forces a full when
            // no earlier full date is known and otherwise applies the schedule. Unlike the
            // repository route, there is no failed-full or encryption override here.
            if (!jobExecution.getSummary().getScheduledRun()) {
                alerter.l7info("services.jobrunner.jo.action.backup.mode.manual");
                isFullBackup = (jobExecution.getBackupType() == BACKUP_TYPE.FULL);
            } else {
                isFullBackup =
                        lastFullBackupCreated == null || shouldCreateFullBackup(job, jobExecutionAdded, lastFullBackupCreated);
            }
            return new SelectBackupModeResponse(isFullBackup, null);
        } catch (Throwable t) {
            throw new SelectBackupModeServiceException(t);
        }
    }

    /**
     * Returns true when the source has no target or its backup object has no FULL savepoint;
     * otherwise it applies the schedule check with the last full date in the job's timezone.
     */
    private boolean shouldCreateFullBackup(final Job _job, final SourceObject sourceObject, DateTime jobExecutionAdded)
            throws Exception {
        if (sourceObject.getTargetVid() == null) {
            return true;
        }
        String jobTimezone = resolveJobTimezone(_job);
        DateTime lastFullBackupCreated = getLastFullBackupCreated(sourceObject.getTargetVid());
        if (lastFullBackupCreated == null) {
            return true;
        }
        lastFullBackupCreated = DatetimeUtils.toTimezone(lastFullBackupCreated, jobTimezone);
        return shouldCreateFullBackup(_job, jobExecutionAdded, lastFullBackupCreated);
    }

    /**
     * The result starts false. It becomes true only when the schedule's nearest run day is the
     * execution day and no full was already made on that day. ALWAYS and EVERY_JOB_RUNS return
     * directly.
     */
    private boolean shouldCreateFullBackup(final Job _job, DateTime jobExecutionAdded, DateTime lastFullBackupCreated)
            throws Exception {
        boolean result = false;
        String jobTimezone = resolveJobTimezone(_job);
        lastFullBackupCreated = DatetimeUtils.toTimezone(lastFullBackupCreated, jobTimezone);
        // Both dates are moved to the job's timezone so the calendar-day comparisons below compare
        // the same local days.
        DateTime currentDate = DatetimeUtils.toTimezone(jobExecutionAdded, jobTimezone);

        JobOptions jobOptions = _job.getJobOptions();
        // dayOfWeek is passed to Joda withDayOfWeek, which takes 1 for Monday through 7 for Sunday
        // and works within a Monday-based week.
        RUN_SETTINGS_TYPE runSettingsType = jobOptions.getFullBackupRunSettingsType();
        Integer dayOfWeek = jobOptions.getFullBackupDayOfWeek();
        Integer dayOfMonth = jobOptions.getFullBackupDayOfMonth(true);
        alerter.l7info("services.jobrunner.jo.action.backup.mode.requested", runSettingsType, dayOfWeek, dayOfMonth,
                lastFullBackupCreated, currentDate);

        DateTime nearestRunDate;
        switch (runSettingsType) {
            case ALWAYS:
                return true;
            case EVERY_JOB_RUNS:
                int fullBackupEveryJobRuns = jobOptions.getFullBackupEveryJobRuns();
                int currentRunCount = this.resolveJobRunCount(_job);
                // With a full every 3 runs, a run count of 5 gives (5+1)%3 == 0 and a full, and a
                // count of 6 gives 1 and an incremental; an option of 0 would throw
                // ArithmeticException.
                return (currentRunCount + 1) % fullBackupEveryJobRuns == 0;
            case EVERY:
                // The target weekday in the execution's own Monday-based week; if the execution
                // falls on that weekday it is the nearest run day.
                nearestRunDate = currentDate.withDayOfWeek(dayOfWeek);
                break;
            case EVERY2ND:
                // Anchors on the week of the last full. If the weekday falls before the last full,
                // the first candidate is one week later, otherwise two weeks later; the loop then
                // steps two weeks until it reaches or passes the execution day. For example, a
                // last full on a Saturday with a Friday setting first gives the Friday six days
                // later.
                nearestRunDate = lastFullBackupCreated.withDayOfWeek(dayOfWeek);
                if (nearestRunDate.isBefore(lastFullBackupCreated)) {
                    nearestRunDate = nearestRunDate.plusWeeks(1);
                } else {
                    nearestRunDate = nearestRunDate.plusWeeks(2);
                }
                while (nearestRunDate.isBefore(currentDate) && !isSameDay(nearestRunDate, currentDate)) {
                    nearestRunDate = nearestRunDate.plusWeeks(2);
                }
                break;
            case FIRST:
            case SECOND:
            case THIRD:
            case FOURTH:
                int weekCount;
                if (runSettingsType == RUN_SETTINGS_TYPE.FIRST) {
                    weekCount = 0;
                } else if (runSettingsType == RUN_SETTINGS_TYPE.SECOND) {
                    weekCount = 1;
                } else if (runSettingsType == RUN_SETTINGS_TYPE.THIRD) {
                    weekCount = 2;
                } else {
                    weekCount = 3;
                }
                // The month's first day is moved to the weekday within its Monday-based week. If
                // that lands in the previous month, one week is added to reach the first such
                // weekday of the month. For example, if the month starts on a Wednesday and the
                // setting is Monday, the Monday before falls in the previous month, so the result
                // is the 6th, and THIRD adds two weeks to give the 20th.
                nearestRunDate = currentDate.dayOfMonth().withMinimumValue().withDayOfWeek(dayOfWeek);
                if (nearestRunDate.getMonthOfYear() != currentDate.getMonthOfYear()) {
                    nearestRunDate = nearestRunDate.plusWeeks(1);
                }
                nearestRunDate = nearestRunDate.plusWeeks(weekCount);
                break;
            case LAST:
                // The month's last day is moved to the weekday, and one week is taken off if that
                // spills into the next month. For example, a 30-day month ending on a Tuesday with
                // a Friday setting first gives the 3rd of the next month, and then the 26th.
                nearestRunDate = currentDate.dayOfMonth().withMaximumValue().withDayOfWeek(dayOfWeek);
                if (nearestRunDate.getMonthOfYear() != currentDate.getMonthOfYear()) {
                    nearestRunDate = nearestRunDate.minusWeeks(1);
                }
                break;
            case DAY:
                // Joda throws if dayOfMonth is beyond the length of the execution's month.
                nearestRunDate = currentDate.withDayOfMonth(dayOfMonth);
                break;
            default:
                throw new FeatureNotSupportedException("Unsupported run settings type: " + runSettingsType);
        }
        alerter.l7info("services.jobrunner.jo.action.backup.mode.nearest.run.date", nearestRunDate);
        // A nearest run day equal to the last full's day means the full is already done. If it
        // equals the execution day, a full is made. Any other day leaves false, and time of day is
        // ignored.
        if (isSameDay(nearestRunDate, lastFullBackupCreated)) {
            result = false;
        } else if (isSameDay(nearestRunDate, currentDate)) {
            result = true;
        }
        return result;
    }

    /**
     * Compares year, month and day fields in each value's own zone, so callers first convert both
     * values to the same timezone.
     */
    public static boolean isSameDay(DateTime dateTime1, DateTime dateTime2) {
        return dateTime1.getYear() == dateTime2.getYear() && dateTime1.getMonthOfYear() == dateTime2.getMonthOfYear()
                && dateTime1.getDayOfMonth() == dateTime2.getDayOfMonth();
    }

    /**
     * Inside a read closure, scans every savepoint of the backup object and keeps the latest
     * created time of type FULL; it returns null when there is none. The one-element array carries
     * the result out of the lambda, which cannot assign a captured local.
     */
    public DateTime getLastFullBackupCreated(final String backupObjectVid) throws SelectBackupModeServiceException {
        try {
            final DateTime[] lastFullBackupCreated = { null };
            gr.read(() -> {
                BackupObject backupObject = (BackupObject) InventoryUtils.getExisting(gr, backupObjectVid);
                List<Savepoint> savepoints = backupObject.getSavepoints();
                for (Savepoint savepoint : savepoints) {
                    if (savepoint.getType().equals(Savepoint.TYPE.FULL)) {
                        if (lastFullBackupCreated[0] == null) {
                            lastFullBackupCreated[0] = savepoint.getCreated();
                        } else if (lastFullBackupCreated[0].isBefore(savepoint.getCreated())) {
                            lastFullBackupCreated[0] = savepoint.getCreated();
                        }
                    }
                }
            });
            return lastFullBackupCreated[0];
        } catch (Throwable t) {
            throw new SelectBackupModeServiceException(t);
        }
    }

    /**
     * Reattaches inside the read closure so the Job can load the data it needs to resolve its
     * timezone string.
     */
    private String resolveJobTimezone(final Job job) throws Exception {
        return (String) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Job localJob = gr.reattach(job);
                return (T) localJob.resolveTimezone();
            }
        });
    }

    /**
     * Gives the count that EVERY_JOB_RUNS tests with a modulo; it is read from the reattached Job.
     */
    private Integer resolveJobRunCount(final Job job) throws Exception {
        return (Integer) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Job localJob = gr.reattach(job);
                return (T) localJob.resolveRunCount();
            }
        });
    }

    /**
     * Returns true only when the job's option to run a full after a failed full is set, with null
     * treated as off, and the relevant earlier step for this source vid failed with a full backup.
     */
    private boolean isPreviousFullFailed(final Job _job, final SourceObject sourceObject, boolean beforeCreatedStep)
            throws Exception {
        Boolean isPreFullFailed = (Boolean) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Job localJob = gr.reattach(_job);
                boolean runFullOnPreFullFailed =
                        localJob.getJobOptions().getRunFullOnPreFullFailed() != null ? localJob.getJobOptions()
                                .getRunFullOnPreFullFailed() : false;
                if (!runFullOnPreFullFailed) {
                    return (T) Boolean.valueOf(false);
                }
                // Fetches at most the two newest steps, by start time, for this job and source
                // vid.
                List<JobExecutionStep> jesList =
                        gr.getMultipleByAttribute(JobExecutionStep.class, desc("started").max(2), "job", localJob, "sourceVid",
                                sourceObject.getSourceVid());
                if (isNotNullAndNotEmpty(jesList)) {
                    // Once the current run's step exists it is the newest, so the earlier one is
                    // second; if beforeCreatedStep is set, the newest is already the earlier step,
                    // and a single step is used either way.
                    JobExecutionStep preJes = (jesList.size() == 1 || beforeCreatedStep) ? jesList.get(0) : jesList.get(1);
                    boolean preFullFailed = preJes.isFailedWithFullBackup();
                    alerter.l7info("services.jobrunner.jo.action.backup.mode.pre.full.failed", preJes.getFullBackup(),
                            preJes.getState());
                    return (T) Boolean.valueOf(preFullFailed);
                }
                return (T) Boolean.valueOf(false);
            }
        });
        // A null from the closure counts as no failed previous full.
        return isPreFullFailed == null ? false : isPreFullFailed;
    }

}
