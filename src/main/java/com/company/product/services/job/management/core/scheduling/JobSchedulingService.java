/*
 * Keeps the schedule service's queue in step with each job's schedule properties. It queues
 * periodic "regular" entries and one-shot "trigger" entries, each keyed by a prefix, the job's vid
 * and the schedule position. Job events lead to scheduleRuns, which rebuilds every position.
 * Trigger entries come from scheduleTriggeredRun after a watched job's execution ends, or from
 * rescheduleTriggerRun, which rebuilds one from its stored next triggered date. When an entry
 * fires, JobScheduleCallback reloads the job and calls initiateJobRun, which checks processing,
 * licensing, higher-priority schedules and a running execution before it queues a run.
 */
package com.company.product.services.job.management.core.scheduling;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.call.QueueJobRunRequest;
import com.company.product.services.job.jobExecution.exceptions.JobExecutionServiceException;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.JobSchedulePropertiesService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.events.EventJoex35;
import com.company.product.services.job.management.core.events.JobCreatedEvent;
import com.company.product.services.job.management.core.events.JobDisabledEvent;
import com.company.product.services.job.management.core.events.JobEnabledEvent;
import com.company.product.services.job.management.core.events.JobModifiedEvent;
import com.company.product.services.job.management.core.events.ScheduledRunSkippedAlreadyRunningEvent;
import com.company.product.services.job.management.core.events.dto.SkippedJobRunEventInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants.CustomKeepSavepointType;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants.ScheduleRetentionType;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.ScheduleConstants.TriggerEvent;
import com.company.product.services.util.schedule.ScheduleService;
import com.company.product.services.util.schedule.core.ScheduleCalculationService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.model.ScheduleCallback;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;

import java.sql.Time;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class JobSchedulingService {

    /**
     * Queue of Schedule entries; entries are added, looked up, counted and removed by the REGULAR_
     * and TRIGGER_ uuids built by createRegularUuid, createTriggerUuid and
     * createPrefixJobScheduleRegularUuid.
     */
    @Autowired
    private ScheduleService scheduleService;

    /**
     * Used only by processDelayedTrigger, to work out the next run date of a delayed trigger entry
     * so it can be stored before the entry is queued.
     */
    @Autowired
    private ScheduleCalculationService scheduleCalculationService;

    /**
     * Asked whether a job is running now, and used to queue a run or to run post-job tasks when a
     * scheduled start cannot run.
     */
    @Autowired
    private JobExecutionService jobExecutionService;

    /**
     * Persists next run and next triggered run dates, answers canRun and isOnExactOrForeverMode,
     * and records each scheduled attempt through markJobAttempt.
     */
    @Autowired
    private JobService jobService;

    /**
     * Reattaches entities, loads them by id and runs read closures, so each step works on the
     * state in storage rather than on a possibly stale object handed in.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * The jobs alerter: it logs localized messages, raises alarm events and delivers the job
     * events below to this instance once init has registered it.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * Consulted by initiateJobRun before each scheduled start; a denied JOB_CAN_RUN_SCHEDULED
     * property stops the run.
     */
    @Autowired
    private LicensingService licensingService;

    /**
     * Source of a job's list of schedule properties, including the lookup by retention type used
     * by the priority checks.
     */
    @Autowired
    private JobSchedulePropertiesService jobSchedulePropertiesService;

    /**
     * Read only in calcRetentionDateBaseOnCustomRetentionInfo, for the test setting that counts
     * retention days as minutes.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Runs once after injection; without this registration none of the four job event listeners
     * below would be called.
     */
    @PostConstruct
    private void init() {
        alerter.addListenersForInstance(this);
    }

    /* Event listeners */

    @EventListener
    private void onJobEnabled(JobEnabledEvent event) {
        // Enabling goes through the same scheduleRuns call as the other job events; scheduleRuns
        // reads the reloaded job's state and decides for each position whether to add or remove
        // queue entries. Failures are logged and not rethrown to the event dispatcher.
        try {
            scheduleRuns(event.getJob());
        } catch (JobServiceException e) {
            alerter.error(e);
        }

    }

    /**
     * Same path as enabling: scheduleRuns removes a position's regular and trigger entries when
     * the reloaded job is not enabled for processing, so no separate removal code is needed here.
     */
    @EventListener
    private void onJobDisabled(JobDisabledEvent event) {
        try {
            scheduleRuns(event.getJob());
        } catch (JobServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * A new job gets its queue entries from the same rebuild that enabling and modifying use;
     * errors are only logged.
     */
    @EventListener
    private void onJobCreated(JobCreatedEvent event) {
        try {
            scheduleRuns(event.getJob());
        } catch (JobServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * After a change, scheduleRuns walks every position again, so entries for edited, disabled or
     * deleted schedule positions are replaced or removed.
     */
    @EventListener
    private void onJobModified(JobModifiedEvent event) {
        try {
            scheduleRuns(event.getJob());
        } catch (JobServiceException e) {
            alerter.error(e);
        }
    }

    /* end of: Event listeners */

    /**
     * removes all scheduled runs for a job we are removing
     *
     * @param job job whose scheduled runs are removed
     */
    public void remove(Job job, List<JobScheduleProperties> jobScheduleProperties) {
        // Only the positions found in the passed list are cleared, each losing both its regular
        // and its trigger entry. Any failure, including a null list, is logged and swallowed, so
        // this method never throws to its caller.
        try {
            // Ordering by position makes the removals run from position 1 upward; a null position
            // would make the comparator throw, which the catch below logs.
            jobScheduleProperties = jobScheduleProperties.stream().sorted(Comparator.comparing(JobScheduleProperties::getPosition)).collect(Collectors.toList());
            for (JobScheduleProperties jobSchedule : jobScheduleProperties) {
                int position = jobSchedule.getPosition();
                // For position 2 the keys are "REGULAR_" + vid + "_2" and "TRIGGER_" + vid + "_2",
                // the same keys scheduleRuns and the trigger methods use when they add entries.
                String regularScheduleUuid = createRegularUuid(job, position);
                String triggerScheduleUuid = createTriggerUuid(job, position);
                scheduleService.remove(Arrays.asList(regularScheduleUuid, triggerScheduleUuid));
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * @param job                   job to be scheduled
     * @param triggeredJobVid       Job VID to use as a trigger
     * @param sourceJobName         Name of the source job to use in schedule names
     * @param lastExecutionState    state of the last execution of sourceJob
     * @param lastExecutionRunType  run type of the last execution
     * @param triggerScheduleId     Id of the trigger schedule for specific trigger, can be null
     * @throws JobServiceException if an error occurs
     */
    public void scheduleTriggeredRun(Job job, String triggeredJobVid, String sourceJobName, JobExecution.STATE lastExecutionState, JobExecution.RUN_TYPE lastExecutionRunType, Long triggerScheduleId) throws JobServiceException {
        // The job is reattached so its schedule list reflects storage at the moment the watched
        // job's execution ended.
        try {
            job = gr.reattach(job);
            List<JobScheduleProperties> jobSchedules = jobSchedulePropertiesService.get(job);
            // Each matching schedule is handled on its own, so one finished execution can start or
            // queue several positions. A null triggerScheduleId, or a schedule with no trigger
            // item schedule, matches any source schedule; a schedule whose effective date is still
            // in the future is skipped.
            for (JobScheduleProperties jobSchedule : jobSchedules) {
                // Now is taken in the schedule's resolved timezone, so the effective date check
                // and any delayed start are judged in that schedule's local time.
                DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(jobSchedule.resolveTimezone());
                // only enabled, effective trigger schedules that point at the triggering job
                if (jobSchedule.getEnabled() && jobSchedule.isTrigger()
                        && (triggerScheduleId == null || (jobSchedule.getTriggerItemSchedule() == null || triggerScheduleId.equals(jobSchedule.getTriggerItemSchedule())))
                        && triggeredJobVid.equals(jobSchedule.getTriggerItem())
                        && (jobSchedule.getEffectiveDate() == null || !jobSchedule.getEffectiveDate().isAfter(nowTz))) {
                    // hasTriggerRunNow rereads the schedule and matches the execution's end state
                    // against its trigger events; for events [RUN_FAILURE] and state FAILED it
                    // reports a valid job, while state SUCCEEDED leaves the schedule untouched.
                    HasTriggerRunResponse checkResponse = hasTriggerRunNow(jobSchedule, lastExecutionState);
                    if (checkResponse.isValidJob()) {
                        ScheduleConstants.TriggerRunType triggerRunType = checkResponse.getTriggerRunType();
                        // Triggered runs, like regular ones, are started under the system account
                        // from getRunJobAccount.
                        BasicAccountInfo accountInfo = getRunJobAccount();
                        switch (triggerRunType) {
                            case IMMEDIATELY:
                                processImmediateTrigger(job, sourceJobName, accountInfo, lastExecutionState, lastExecutionRunType, jobSchedule);
                                break;
                            case DELAYED:
                                processDelayedTrigger(job, sourceJobName, accountInfo, lastExecutionState, lastExecutionRunType, jobSchedule, nowTz);
                                break;
                            default:
                                // This exception leaves the loop, so later schedules of the same
                                // job are not processed; the catch below wraps it.
                                throw new FeatureNotSupportedException("unsupported run type " + triggerRunType);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Every failure, including one from a nested run start, reaches the caller as a
            // JobServiceException.
            throw new JobServiceException(t);
        }
    }

    /**
     * Starts the run at once with no deadline. Custom retention count and type are passed only
     * when the job uses schedule retention and the schedule reports custom retention info;
     * otherwise both stay null in the queued run request.
     */
    private void processImmediateTrigger(Job job, String sourceJobName, BasicAccountInfo accountInfo, JobExecution.STATE lastExecutionState, JobExecution.RUN_TYPE lastExecutionRunType, JobScheduleProperties jobSchedule) throws JobServiceException, JobExecutionServiceException {
        alerter.l7info("services.job.execution.triggered.found1", job.getName(), sourceJobName, lastExecutionState, lastExecutionRunType, jobSchedule.getPosition());
        Integer customKeepSavepointCount = null;
        CustomKeepSavepointType customKeepSavepointType = null;
        if (job.getScheduleRetention() && jobSchedule.hasCustomRetentionSettingInfo()) {
            customKeepSavepointCount = jobSchedule.getCustomKeepSavepointCount();
            customKeepSavepointType = jobSchedule.getCustomKeepSavepointType();
        }
        // determineRunType maps the source run type: ALL or SPECIFIC becomes ALL,
        // NOT_PROCESSED_ON_LAST_RUN is kept, and any other type throws.
        initiateJobRun(job, accountInfo, null, determineRunType(lastExecutionRunType), customKeepSavepointCount, customKeepSavepointType, jobSchedule.getId());
    }

    /**
     * Queues a one-shot trigger entry for this position, unless one already exists, and stores its
     * next triggered run date and run type on the schedule.
     */
    private void processDelayedTrigger(Job job, String sourceJobName, BasicAccountInfo accountInfo, JobExecution.STATE lastExecutionState, JobExecution.RUN_TYPE lastExecutionRunType, JobScheduleProperties jobSchedule, DateTime nowTz)
            throws JobServiceException {
        Integer position = jobSchedule.getPosition();
        String scheduleUuid = createTriggerUuid(job, position);
        // if the job is already scheduled, just wait for the scheduling service to do its work
        if (scheduleService.get(scheduleUuid) != null) {
            alerter.l7info("services.job.execution.triggered.found2", job.getName(), sourceJobName, lastExecutionState, lastExecutionRunType, position);
            return;
        }
        // Reached only when no trigger entry for this position is queued, so the one built below
        // is the only one.
        alerter.l7info("services.job.execution.triggered.found3", job.getName(), sourceJobName, lastExecutionState, lastExecutionRunType, position);
        // For a delayed schedule with every 10 and type MINUTE this is 600000 ms; a non-delayed
        // run type would give 0.
        long delayMillis = getDelayMillis(jobSchedule);
        // The reference is set five seconds before now in the schedule's timezone; at 10:00:00
        // with a 10-minute delay the reference is 09:59:55 and the start time 10:09:55.
        DateTime referenceTime = DatetimeUtils.getCurrentDatetimeInTz(jobSchedule.getTimezone()).minusSeconds(5);
        DateTime startDate = referenceTime.plus(delayMillis);
        // Only hour, minute and second of startDate go into the Time value; its date part is not
        // carried into it.
        Time startTime = new Time(startDate.getHourOfDay(), startDate.getMinuteOfHour(), startDate.getSecondOfMinute());

        Schedule schedule = Schedule.createPeriodical(scheduleUuid,
                Lang.get("services.job.execution.triggered.name1", job.getName(), sourceJobName, position),
                jobSchedule.getEveryType(),
                jobSchedule.getEvery(),
                referenceTime,
                jobSchedule.getEffectiveDate(),
                startTime,
                jobSchedule.getTimezone());
        schedule.runOnce();
        // The computed date is stored below together with the source run type;
        // rescheduleTriggerRun later reads these stored values back through getNextTriggeredRun
        // and getNextTriggeredRunType.
        DateTime nextTriggeredRunDate = scheduleCalculationService.getNextRunDate(schedule, nowTz, referenceTime);

        jobService.updateNextTriggeredRunDate(job, jobSchedule, nextTriggeredRunDate, lastExecutionRunType);

        JobScheduleCallback scheduleCallback;
        // The retention-aware callback is chosen when the job uses schedule retention and the
        // schedule has a custom keep count; this path checks the count directly, while the
        // immediate path checks hasCustomRetentionSettingInfo.
        if(job.getScheduleRetention() && jobSchedule.getCustomKeepSavepointCount() != null) {
            scheduleCallback = new JobScheduleCallback(
                    job.getId(), jobSchedule.getId(), accountInfo,
                    determineRunType(lastExecutionRunType),
                    jobSchedule.getCustomKeepSavepointCount(),
                    jobSchedule.getCustomKeepSavepointType());
        } else
            scheduleCallback = new JobScheduleCallback(
                job.getId(), jobSchedule.getId(), accountInfo, determineRunType(lastExecutionRunType));

        // The wrapper clears the stored next triggered date before it starts the run, so a fired
        // one-shot does not leave a date behind for rescheduleTriggerRun.
        addTriggerRunToScheduling(schedule, accountInfo, job, jobSchedule, scheduleCallback);
    }

    /**
     * Rebuilds the queue entries of every position for one job. A position whose schedule is
     * missing or disabled, or whose job is not enabled for processing, loses both entries. A
     * schedule with a next run gets a fresh regular entry and loses any pending trigger entry.
     * Every failure comes back as a JobServiceException.
     */
    public void scheduleRuns(Job job) throws JobServiceException {
        try {
            if (job == null) {
                // should not happen, but in case
                return;
            }
            // reload the job if it's manually passed in from outside
            // the job passed while we're waiting inside a queue might differ from the one we get right out of the DB
            Job targetJob = gr.reattach(job);
            // Schedules are read for the reattached copy, so edits made while this call waited in
            // a queue are included.
            List<JobScheduleProperties> jobSchedules = jobSchedulePropertiesService.get(targetJob);
            // With priority scheduling the list is ordered by retention type, highest enum
            // constant first, then by position; a null retention type makes the comparator throw,
            // which the outer catch wraps.
            if (job.getPrioritySchedule()) {
                if (jobService.isOnExactOrForeverMode(job)) {
                    jobSchedules = jobSchedules.stream().sorted(
                            Comparator.comparing(JobScheduleProperties::getScheduleRetentionType)
                                    .reversed()
                                    .thenComparing(JobScheduleProperties::getPosition)
                    ).collect(Collectors.toList());
                } else {
                    // Outside exact or forever mode, schedules of equal retention type are further
                    // ordered by computed retention date, latest first; the reversed nullsFirst
                    // comparator places schedules with no custom retention info after dated ones.
                    jobSchedules = jobSchedules.stream().sorted(
                            Comparator.comparing(JobScheduleProperties::getScheduleRetentionType)
                                    .reversed()
                                    .thenComparing(
                                            Comparator.comparing(it -> calcRetentionDateBaseOnCustomRetentionInfo((JobScheduleProperties) it), Comparator.nullsFirst(Comparator.naturalOrder()))
                                                    .reversed()
                                    )
                                    .thenComparing(JobScheduleProperties::getPosition)
                    ).collect(Collectors.toList());
                }
            } else
                jobSchedules = jobSchedules.stream().sorted(Comparator.comparing(JobScheduleProperties::getPosition))
                        .collect(Collectors.toList());
            // Number of positions to visit, five by default; with schedule retention it can exceed
            // the number of schedules so that leftover queue entries are still found.
            int schedulePerJob = getProcessSchedulePerJobCount(job);
            // Walking by position number rather than over the list means a position whose schedule
            // was deleted still reaches the removal branch and loses its queue entries.
            for (int position = 1; position <= schedulePerJob; position++) {
                JobScheduleProperties jobSchedule = getScheduleAtPosition(jobSchedules, position);
                String regularScheduleUuid = createRegularUuid(targetJob, position);
                String triggerScheduleUuid = createTriggerUuid(targetJob, position);
                // Removal uses the queue keys directly, without checking storage, so it also
                // clears entries left from an earlier state.
                if (jobSchedule == null || !jobSchedule.getEnabled() || !targetJob.getEnabledForProcessing()) {
                    // if there's already a scheduled run for this job, remove it
                    // don't check from the database - remove always from the queue
                    scheduleService.remove(Arrays.asList(regularScheduleUuid, triggerScheduleUuid));
                    // The stored next triggered date is cleared only when schedule properties
                    // exist for the position; a missing schedule has nothing to clear.
                    if (jobSchedule != null)
                        resetNextTriggerScheduleRunTime(job, jobSchedule);
                } else {
                    // With no next run yet, a null reference time goes to createFromJobSchedule;
                    // otherwise the job's last scheduled run attempt is used.
                    boolean nextRunUndetermined = (jobSchedule.getNextRun() == null);
                    DateTime referenceTime;
                    if (nextRunUndetermined) {
                        referenceTime = null;
                    } else {
                        // the last scheduled run attempt is the reference for the next run
                        referenceTime = (DateTime) gr.readAndReturn(new ExecuteAndReturnClosure() {
                            @Override
                            public <T> T execute() throws Exception {
                                // The job is reattached inside the read closure so its statistics
                                // are read in that closure's context rather than from the outer
                                // copy.
                                Job jobTemp = gr.reattach(targetJob);
                                return (T) jobTemp.getStatistics().getLastScheduledRunAttempt();
                            }
                        });
                    }

                    // schedules whose type or retention type has no next run get no regular run
                    if ((jobSchedule.getType() != null && !ScheduleConstants.HAVE_NEXT_RUN.contains(jobSchedule.getType())) || (jobSchedule.getScheduleRetentionType() != null && !JobScheduleConstants.HAVE_NEXT_RUN_SCHEDULE_RETENTION.contains(jobSchedule.getScheduleRetentionType()))) {
                        // Only the regular entry is removed in this branch; a pending trigger
                        // entry and its stored date are kept unless the schedule has no next run
                        // determined.
                        scheduleService.remove(regularScheduleUuid);
                        if (nextRunUndetermined) {
                            scheduleService.remove(triggerScheduleUuid);
                            resetNextTriggerScheduleRunTime(job, jobSchedule);
                        }
                    } else {
                        // Before a regular entry is queued, any trigger entry for the same
                        // position is dropped and its stored date cleared, so only one kind of
                        // entry is left for the position.
                        scheduleService.remove(triggerScheduleUuid);
                        resetNextTriggerScheduleRunTime(job, jobSchedule);

                        Long jobId = targetJob.getId();
                        BasicAccountInfo accountInfo = getRunJobAccount();

                        // The regular entry is built from the schedule properties under the
                        // REGULAR_ key, with the reference time chosen above.
                        Schedule schedule = DtoHelperService.createFromJobSchedule(regularScheduleUuid, targetJob.getName(), referenceTime, jobSchedule);
                        JobScheduleCallback scheduleCallback;
                        // Regular runs use RUN_TYPE.ALL; a schedule with a custom keep count on a
                        // job with schedule retention also passes its count and keep type to the
                        // run.
                        if(job.getScheduleRetention() && jobSchedule.getCustomKeepSavepointCount() != null) {
                            scheduleCallback = new JobScheduleCallback(
                                    jobId, jobSchedule.getId(), accountInfo, JobRunTask.RUN_TYPE.ALL,
                                    jobSchedule.getCustomKeepSavepointCount(),
                                    jobSchedule.getCustomKeepSavepointType());
                        } else
                            scheduleCallback = new JobScheduleCallback(
                                    jobId, jobSchedule.getId(), accountInfo, JobRunTask.RUN_TYPE.ALL);
                        scheduleService.add(schedule, accountInfo, scheduleCallback);
                    }
                }
            }
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Returns how many positions scheduleRuns visits. With schedule retention it is the larger of
     * the schedule count and the number of queued regular entries under the job's prefix: 3
     * schedules and 4 queued entries give 4. On an error it keeps the value reached so far, 5 or
     * the schedule count.
     */
    private int getProcessSchedulePerJobCount(Job job) {
        int count = 5;
        try {
            if (job.getScheduleRetention()) {
                List<JobScheduleProperties> jobScheduleProperties = jobSchedulePropertiesService.get(job);
                count = jobScheduleProperties.size();
                int scheduleInQueueCount = scheduleService.getJobScheduleInQueueCount(createPrefixJobScheduleRegularUuid(job));
                count = count > scheduleInQueueCount ? count : scheduleInQueueCount;
            }
        } catch (Exception e) {
            alerter.error(e);
        }
        return count;
    }

    /**
     * @param job               job to be scheduled
     * @param jobSchedule       jobSchedule to add triggered run to
     * @throws JobServiceException if any
     */
    public void rescheduleTriggerRun(Job job, JobScheduleProperties jobSchedule) throws JobServiceException {
        // Rebuilds a one-shot trigger entry from the schedule's stored next triggered date and run
        // type. It does nothing for a null job, for a missing date or for a date in the past, and
        // it leaves an entry already queued under the trigger key as it is.
        try {
            if (job == null) {
                // should not happen, but in case
                return;
            } else {
                // reload the job if it's manually passed in from outside
                // the job passed while we're waiting inside a queue might differ from the one we get right out of the DB
                job = gr.reattach(job);
                // Both entities are reattached so the stored next triggered date and run type are
                // the current values in storage.
                jobSchedule = gr.reattach(jobSchedule);
            }

            DateTime nextRunTime = jobSchedule.getNextTriggeredRun();
            if (nextRunTime == null)
                // nothing to do
                return;

            Integer position = jobSchedule.getPosition();
            // A past date is only logged; it is neither run nor cleared here.
            if (nextRunTime.isBeforeNow()) {
                alerter.l7info("services.job.execution.triggered.outdated", job.getName(), nextRunTime, position);
                return;
            }

            String scheduleUuid = createTriggerUuid(job, position);
            if (scheduleService.get(scheduleUuid) != null) {
                alerter.l7info("services.job.execution.triggered.already.exists", job.getName(), nextRunTime, position);
            } else {
                BasicAccountInfo accountInfo = getRunJobAccount();

                // The stored instant is converted to the schedule's timezone so the daily start
                // time matches the schedule's local clock.
                DateTime nextRunTimeTz = DatetimeUtils.toTimezone(nextRunTime, jobSchedule.getTimezone());
                Schedule schedule = Schedule.createDaily(scheduleUuid,
                        Lang.get("services.job.execution.triggered.name2", job.getName(), position),
                        new Time(nextRunTimeTz.getHourOfDay(), nextRunTimeTz.getMinuteOfHour(), nextRunTimeTz.getSecondOfMinute()),
                        null,
                        jobSchedule.getTimezone(),
                        127, null, nextRunTime);
                // runOnce is applied before the entry is handed to the queue, as in
                // processDelayedTrigger.
                schedule.runOnce();
                JobScheduleCallback scheduleCallback;
                // The run type is the stored next triggered run type, converted to the run task
                // enum by DtoHelperService.convertTo.
                if(job.getScheduleRetention() && jobSchedule.getCustomKeepSavepointCount() != null) {
                    scheduleCallback = new JobScheduleCallback(
                            job.getId(), jobSchedule.getId(), accountInfo,
                            DtoHelperService.convertTo(JobRunTask.RUN_TYPE.class, jobSchedule.getNextTriggeredRunType()),
                            jobSchedule.getCustomKeepSavepointCount(),
                            jobSchedule.getCustomKeepSavepointType());
                } else
                    scheduleCallback = new JobScheduleCallback(
                        job.getId(), jobSchedule.getId(), accountInfo, DtoHelperService.convertTo(JobRunTask.RUN_TYPE.class, jobSchedule.getNextTriggeredRunType()));
                addTriggerRunToScheduling(schedule, accountInfo, job, jobSchedule, scheduleCallback);
            }
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Queues a trigger entry behind a wrapper callback: on firing it first clears the schedule's
     * stored next triggered date, logging a failure to do so without stopping the run, then
     * delegates to the JobScheduleCallback; next run date reports go straight to the delegate.
     */
    private void addTriggerRunToScheduling(Schedule schedule, BasicAccountInfo accountInfo,
                                           Job job,
                                           JobScheduleProperties jobSchedule,
                                           JobScheduleCallback scheduleCallback) {

        scheduleService.add(schedule,
                accountInfo,
                new ScheduleCallback() {
                    @Override
                    public void execute(DateTime deadline) {
                        try {
                            resetNextTriggerScheduleRunTime(job, jobSchedule);
                        } catch (JobServiceException e) {
                            alerter.error(e);
                        }
                        scheduleCallback.execute(deadline);
                    }

                    @Override
                    public void onNextRunDateDetermined(DateTime nextRunTz) {
                        scheduleCallback.onNextRunDateDetermined(nextRunTz);
                    }
                });
    }

    /**
     * Clears both the stored next triggered date and its run type by passing null for each.
     */
    private void resetNextTriggerScheduleRunTime(Job job, JobScheduleProperties jobSchedule) throws JobServiceException {
        jobService.updateNextTriggeredRunDate(job,jobSchedule, null, null);

    }

    /**
     * Scheduled and triggered runs all start under a system account, not under the account of the
     * user who edited the job.
     */
    private BasicAccountInfo getRunJobAccount() {
        return BasicAccountInfo.createSystem();
    }

    /**
     * Delay before a delayed trigger run, taken from the schedule properties' run type, every type
     * and every count.
     */
    public long getDelayMillis(JobScheduleProperties jobSchedule) {
        return getDelayMillis(jobSchedule.getTriggerRunType(), jobSchedule.getEveryType(), jobSchedule.getEvery());
    }

    /**
     * Same calculation for a Schedule model object.
     */
    public long getDelayMillis(Schedule schedule) {
        return getDelayMillis(schedule.getTriggerRunType(), schedule.getEveryType(), schedule.getEvery());
    }

    /**
     * Returns 0 for any run type other than DELAYED. The long constants keep the product out of
     * int range: every 30 with DAY gives 2592000000 ms, larger than Integer.MAX_VALUE. For
     * DELAYED, every must be non-null, because it is unboxed here.
     */
    private long getDelayMillis(ScheduleConstants.TriggerRunType runType, ScheduleConstants.EveryType everyType, Integer every) {
        long delayMillis = 0;
        if (runType == ScheduleConstants.TriggerRunType.DELAYED) {
            switch (everyType) {
                case SECOND:
                    delayMillis = every * 1000L;
                    break;
                case MINUTE:
                    delayMillis = every * 60000L;
                    break;
                case HOUR:
                    delayMillis = every * 3600000L;
                    break;
                case DAY:
                    delayMillis = every * 86400000L;
                    break;
                default:
                    throw new FeatureNotSupportedException("Unsupported everyType: " + everyType);
            }
        }
        return delayMillis;
    }

    //find the schedule at given position from given list of schedules
    private JobScheduleProperties getScheduleAtPosition(List<JobScheduleProperties> schedules, int position) {
        // First schedule whose position equals the given one; null when no schedule holds that
        // position, which scheduleRuns treats as a removal.
        for (JobScheduleProperties schedule : schedules) {
            if (position == schedule.getPosition())
                return schedule;
        }
        return null;
    }

    /**
     * Rereads the schedule by id inside a read closure and reports whether any of its trigger
     * events matches the end state, with the trigger run type from that fresh copy. The loop stops
     * at the first match; an empty event array, or events other than the three below, give false.
     */
    private HasTriggerRunResponse hasTriggerRunNow(final JobScheduleProperties jobSchedule, final JobExecution.STATE lastExecutionState) throws Exception {
        return (HasTriggerRunResponse) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                JobScheduleProperties schedule = gr.get(JobScheduleProperties.class, jobSchedule.getId());
                TriggerEvent[] triggerEvents = schedule.getTriggerEvents();
                boolean validJob = false;
                for (TriggerEvent event : triggerEvents) {
                    switch (event) {
                        case RUN_SUCCESS:
                            validJob = (lastExecutionState == JobExecution.STATE.SUCCEEDED);
                            break;
                        case RUN_FAILURE:
                            validJob = (lastExecutionState == JobExecution.STATE.FAILED);
                            break;
                        case RUN_STOP:
                            validJob = (lastExecutionState == JobExecution.STATE.STOPPED);
                            break;
                    }
                    if (validJob)
                        break;
                }
                return (T) new HasTriggerRunResponse(validJob, schedule.getTriggerRunType());
            }
        });
    }

    /**
     * Key of one regular queue entry: the regular prefix followed by the position, such as
     * "REGULAR_" + vid + "_3".
     */
    private String createRegularUuid(Job job, int schedulePosition){
        return createPrefixJobScheduleRegularUuid(job) + schedulePosition;
    }

    /**
     * Shared prefix of all regular entries of a job; getProcessSchedulePerJobCount counts queued
     * entries by it.
     */
    private String createPrefixJobScheduleRegularUuid(Job job){
        return "REGULAR_" + InventoryTypeService.toVid(job) + "_";
    }

    /**
     * Key of one trigger entry, such as "TRIGGER_" + vid + "_3"; at most one trigger entry per
     * position can be found under it.
     */
    private String createTriggerUuid(Job job, int schedulePosition){
        return "TRIGGER_" + InventoryTypeService.toVid(job) + "_" + schedulePosition;
    }

    /**
     * Decides what happens when a scheduled or triggered start is due. It returns early, without
     * marking an attempt, if the job is not enabled for processing or the licence denies scheduled
     * runs. Otherwise it raises a skipped-run alarm, runs post-job tasks, or queues the run, and
     * then marks the attempt.
     */
    private void initiateJobRun(Job job, BasicAccountInfo accountInfo, DateTime deadline, JobRunTask.RUN_TYPE runType, Integer customKeepSavepointCount, CustomKeepSavepointType customKeepSavepointType, Long jobScheduleId) throws JobServiceException, JobExecutionServiceException {
        if (!job.getEnabledForProcessing()) { // to be sure
            alerter.l7warn("services.job.execution.cannot.run2", job.getName());
            return;
        }

        // to prevent feature "jobCanRunScheduled" from bypassing
        if (!licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_RUN_SCHEDULED, true)) {
            alerter.l7warn("services.job.execution.cannot.run4", job.getName());
            return;
        }

        // The schedule is loaded by id, so names, retention settings and priority are judged from
        // stored values.
        JobScheduleProperties schedule = gr.get(JobScheduleProperties.class, jobScheduleId);
        String jobScheduleName = JobUtils.renderJobScheduleName(schedule);
        boolean hasHigherPrioritySchedule = false;
        JobScheduleProperties scheduleHigherPriority = null;
        alerter.l7info(Options.prefixedBy(job), "services.job.execution.schedule.info", StringUtils.toString(schedule));
        // The priority check runs only for jobs with schedule retention; other jobs go straight to
        // the running-now check.
        if (job.getScheduleRetention()) {
            DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(schedule.resolveTimezone());
            Pair<Boolean, JobScheduleProperties> listPair = getHigherPrioritySchedule(job, schedule, nowTz);
            hasHigherPrioritySchedule = listPair.getOne();
            scheduleHigherPriority = listPair.getTwo();
        }
        // A higher-priority schedule wins: a warning alarm names the skipped and the winning
        // schedule by position, retention type and retention text, carries the skipped run's
        // details, and no run is queued.
        if (hasHigherPrioritySchedule) {
            String scheduleSkippedNumber = Lang.get("service.rendering.schedule.number.text", schedule.getPosition());
            String scheduleSkippedType = JobUtils.renderJobScheduleRetentionTypeText(schedule.getScheduleRetentionType());
            String scheduleSkippedRetention = JobUtils.renderJobScheduleRetentionText(
                    schedule.getCustomKeepSavepointCount(),
                    schedule.getCustomKeepSavepointType(),
                    job.getJobOptions().getMaxSavepointCount()
            );

            String scheduleHigherNumber = Lang.get("service.rendering.schedule.number.text", scheduleHigherPriority.getPosition());
            String scheduleHigherType = JobUtils.renderJobScheduleRetentionTypeText(scheduleHigherPriority.getScheduleRetentionType());
            String scheduleHigherRetention = JobUtils.renderJobScheduleRetentionText(
                    scheduleHigherPriority.getCustomKeepSavepointCount(),
                    scheduleHigherPriority.getCustomKeepSavepointType(),
                    job.getJobOptions().getMaxSavepointCount()
            );

            alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, new EventJoex35(
                    job,
                    jobScheduleName,
                    scheduleSkippedNumber,
                    scheduleSkippedType,
                    scheduleSkippedRetention,
                    scheduleHigherNumber,
                    scheduleHigherType,
                    scheduleHigherRetention,
                    new SkippedJobRunEventInfo(
                            accountInfo,
                            runType,
                            customKeepSavepointCount,
                            customKeepSavepointType,
                            jobScheduleId
                    )
            ));
        } else if (jobExecutionService.isRunningNow(job)) {
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new ScheduledRunSkippedAlreadyRunningEvent(
                    job,
                    jobScheduleName,
                    new SkippedJobRunEventInfo(
                            accountInfo,
                            runType,
                            customKeepSavepointCount,
                            customKeepSavepointType,
                            jobScheduleId
                    )
            ));
        } else {
            // canRun is asked with the TEST site recovery run type; when it is false, post-job
            // tasks run with state SUCCEEDED so the next run is still advanced.
            boolean canRun = jobService.canRun(job, JobExecution.SITE_RECOVERY_RUN_TYPE.TEST);
            if (!canRun) {
                // cannot say that the run was skipped here since it is impossible to know if it is really so
                if (job.isSiteRecovery()) {
                    alerter.l7info("services.job.execution.cannot.run.sr", job.getName());
                } else {
                    alerter.l7info("services.job.execution.cannot.run", job.getName());
                }
                // but at least it is necessary to update next run
                jobExecutionService.runPostJobTasks(job, JobExecution.STATE.SUCCEEDED, DtoHelperService.convertTo(JobExecution.RUN_TYPE.class, runType), null, schedule);
            } else
                jobExecutionService.queueJobRun(new QueueJobRunRequest(job, accountInfo, accountInfo, deadline, true, runType, null, null, null, null, null, null, null, customKeepSavepointCount, customKeepSavepointType, jobScheduleId, false));
        }

        // Reached by all three branches above (skipped, not runnable, or queued), so each due
        // start that got past the first two checks is marked as an attempt.
        jobService.markJobAttempt(job, true);
    }

    /**
     * Maps an execution run type to a run task type: ALL and SPECIFIC both give ALL,
     * NOT_PROCESSED_ON_LAST_RUN is kept, and any other type throws FeatureNotSupportedException.
     */
    private JobRunTask.RUN_TYPE determineRunType(JobExecution.RUN_TYPE runType) {
        JobRunTask.RUN_TYPE newRunType;
        switch (runType) {
            case ALL:
            case SPECIFIC:
                newRunType = JobRunTask.RUN_TYPE.ALL;
                break;
            case NOT_PROCESSED_ON_LAST_RUN:
                newRunType = JobRunTask.RUN_TYPE.NOT_PROCESSED_ON_LAST_RUN;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported run type: " + runType);
        }
        return newRunType;
    }

    /**
     * Checks does Job have other job schedules with higher priority in the same next run day based job and schedule data
     *
     * @param job       job to be scheduled
     * @param schedule  scheduleRetention to check for higher ones priority
     * @return jobSchedule  that has higher priority entered by user
     * @throws JobServiceException if any
     */
    public Pair<Boolean, JobScheduleProperties> getHigherPrioritySchedule(Job job, JobScheduleProperties schedule, DateTime nowTz) throws JobServiceException {
        // Chooses the priority rules by the job's priority schedule flag and returns (found,
        // schedule), with schedule null when none outranks the given one; failures come back
        // wrapped.
        try {
            if (job.getPrioritySchedule())
                return getHigherPriorityScheduleInCasePriorityScheduleEnabled(job, schedule, nowTz);
            return getHigherPriorityScheduleInCasePriorityScheduleDisabled(job, schedule, nowTz);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Checks does Job have other job schedules with higher priority in the same next run day based job and schedule data.
     * Priority check logic find by retention type, initial plan schedule run time, retention date of schedule with list schedule of Job
     * @param job       job to be scheduled
     * @param schedule  schedule to check for higher ones priority
     * @return jobSchedule  that has higher priority entered by user
     * @throws JobServiceException if any
     */
    public Pair<Boolean, JobScheduleProperties> getHigherPriorityScheduleInCasePriorityScheduleEnabled(Job job, JobScheduleProperties schedule, DateTime nowTz) throws JobServiceException {
        // Builds the list of retention types that can outrank the given one: for WEEKLY it is
        // YEARLY, MONTHLY and WEEKLY; any type not named below, such as YEARLY, gets YEARLY alone.
        // A null retention type throws, which is wrapped.
        try {
            boolean hasHigherPrioritySchedule = false;
            JobScheduleProperties higherPrioritySchedule = null;
            ScheduleRetentionType scheduleRetentionType = schedule.getScheduleRetentionType();
            List<ScheduleRetentionType> SCHEDULE_RETENTION_TYPES;
            if (scheduleRetentionType.equals(ScheduleRetentionType.RUN_AFTER_JOB))
                SCHEDULE_RETENTION_TYPES =
                        CollectionUtils.arl(ScheduleRetentionType.YEARLY, ScheduleRetentionType.MONTHLY, ScheduleRetentionType.WEEKLY, ScheduleRetentionType.PERIODIC, ScheduleRetentionType.RUN_AFTER_JOB);
            else if (scheduleRetentionType.equals(ScheduleRetentionType.PERIODIC))
                SCHEDULE_RETENTION_TYPES =
                        CollectionUtils.arl(ScheduleRetentionType.YEARLY, ScheduleRetentionType.MONTHLY, ScheduleRetentionType.WEEKLY, ScheduleRetentionType.PERIODIC);
            else if (scheduleRetentionType.equals(ScheduleRetentionType.WEEKLY))
                SCHEDULE_RETENTION_TYPES =
                        CollectionUtils.arl(ScheduleRetentionType.YEARLY, ScheduleRetentionType.MONTHLY, ScheduleRetentionType.WEEKLY);
            else if (scheduleRetentionType.equals(ScheduleRetentionType.MONTHLY))
                SCHEDULE_RETENTION_TYPES =
                        CollectionUtils.arl(ScheduleRetentionType.YEARLY, ScheduleRetentionType.MONTHLY);
            else
                SCHEDULE_RETENTION_TYPES =
                        CollectionUtils.arl(ScheduleRetentionType.YEARLY);

            // Only schedules of those types are candidates; with none found the method returns
            // (false, null).
            List<JobScheduleProperties> jobSchedules = jobSchedulePropertiesService.getByScheduleRetentionType(job, SCHEDULE_RETENTION_TYPES);
            if (!jobSchedules.isEmpty()) {
                alerter.l7info(Options.prefixedBy(job), "services.job.execution.schedules.priority.check", nowTz, StringUtils.toString(jobSchedules));
                // A RUN_AFTER_JOB schedule is judged by its own rules in
                // getHigherPriorityScheduleWithRunAfterJobSchedule.
                if (schedule.getScheduleRetentionType().equals(ScheduleRetentionType.RUN_AFTER_JOB))
                    return getHigherPriorityScheduleWithRunAfterJobSchedule(jobSchedules, schedule, nowTz);

                // Retention date of the schedule being checked; null when it has no custom keep
                // count or type, which rules out winning on longer retention.
                DateTime retentionDate1 = calcRetentionDateBaseOnCustomRetentionInfo(schedule);
                higherPrioritySchedule = jobSchedules.stream().filter(
                        s -> {
                            // The schedule never outranks itself.
                            if (s.getId().equals(schedule.getId()))
                                return false;
                            boolean isScheduleRetentionTypeTheSame = s.getScheduleRetentionType() == scheduleRetentionType;
                            // A candidate counts as running today when its next run, or its
                            // previous next run, falls on the same day as nowTz once converted to
                            // the candidate's timezone.
                            boolean isNextRunTheSame = (s.getNextRun() != null) && DatetimeUtils.isSameDay(DatetimeUtils.toTimezone(s.getNextRun(), s.getTimezone()), nowTz);
                            boolean isPrePlanRunTimeTheSame = (s.getPreviousNextRun() != null) && DatetimeUtils.isSameDay(DatetimeUtils.toTimezone(s.getPreviousNextRun(), s.getTimezone()), nowTz);
                            boolean isRunSameDay = isNextRunTheSame || isPrePlanRunTimeTheSame;
                            boolean hasLongerRetention = false;
                            DateTime retentionDate2 = calcRetentionDateBaseOnCustomRetentionInfo(s);
                            if (isScheduleRetentionTypeTheSame && retentionDate2 != null && retentionDate1 != null)
                                hasLongerRetention = retentionDate2.isAfter(retentionDate1);
                            alerter.l7info(
                                    Options.prefixedBy(job),
                                    "services.job.execution.schedules.priority.check.result",
                                    schedule.getScheduleName(),
                                    s.getScheduleName(),
                                    isScheduleRetentionTypeTheSame,
                                    hasLongerRetention,
                                    isNextRunTheSame,
                                    isPrePlanRunTimeTheSame
                            );
                            // A candidate of another type wins if it runs today; one of the same
                            // type must also run today and keep savepoints strictly longer. For
                            // example, a MONTHLY candidate whose next run is today outranks a
                            // WEEKLY schedule; the first winner in list order is returned.
                            return isScheduleRetentionTypeTheSame && isRunSameDay && hasLongerRetention
                                    || !isScheduleRetentionTypeTheSame && isRunSameDay;
                        }
                ).findFirst().orElse(null);
                if (higherPrioritySchedule != null)
                    hasHigherPrioritySchedule = true;
                return new ImmutablePair(hasHigherPrioritySchedule, higherPrioritySchedule);
            }
            return new ImmutablePair(hasHigherPrioritySchedule, higherPrioritySchedule);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Checks does Job have other job schedules with higher priority in the same next run day based job and schedule data.
     * Priority check logic find by type, start time, Position
     * @param job       job to be scheduled
     * @param schedule  schedule to check for higher ones priority
     * @return jobSchedule  that has higher priority entered by user
     * @throws JobServiceException if any
     */
    private Pair<Boolean, JobScheduleProperties> getHigherPriorityScheduleInCasePriorityScheduleDisabled(Job job, JobScheduleProperties schedule, DateTime nowTz) throws JobServiceException {
        // Used when priority scheduling is off: a candidate wins only if it has the same start
        // time and runs today, and then by a higher retention type, or the same type with a later
        // retention date, or the same retention day with a lower position. Trigger schedules are
        // never candidates.
        try {
            boolean hasHigherPrioritySchedule = false;
            List<JobScheduleProperties> jobScheduleProperties = jobSchedulePropertiesService.get(job);
            JobScheduleProperties higherPrioritySchedule =jobScheduleProperties
                    .stream()
                    .filter(s -> {
                        if (s.getId().equals(schedule.getId()) || s.isTrigger())
                            return false;
                        // A schedule without a start time is compared at the current time of day,
                        // truncated to whole seconds, e.g. 14:05:30.
                        Time timeStartSchedule = schedule.getStartTime() != null ? schedule.getStartTime() : Time.valueOf(nowTz.toLocalTime().toString("HH:mm:ss"));
                        // Start times must match to the second, and each candidate needs a start
                        // time; a null one throws, and the catch wraps it.
                        boolean sameStartTime = s.getStartTime().compareTo(timeStartSchedule) == 0;
                        boolean hasHigherType = false;
                        boolean hasLongerRetention = false;
                        boolean hasLowerPosition = false;
                        if (sameStartTime) {
                            boolean isNextRunTheSame = (s.getNextRun() != null) && DatetimeUtils.isSameDay(s.getNextRun(), nowTz);
                            boolean isPreNextRunTheSame = (s.getPreviousNextRun() != null) && DatetimeUtils.isSameDay(s.getPreviousNextRun(), nowTz);
                            if(isNextRunTheSame || isPreNextRunTheSame) {
                                // A compareType of 1 means the candidate's type ranks above the
                                // checked one in SCHEDULE_RETENTION_TYPE_PRIORITY; 0 means equal
                                // rank and moves on to the retention dates.
                                int compareType = compareScheduleRetentionTypePriority(s.getScheduleRetentionType(), schedule.getScheduleRetentionType());
                                if (compareType == 1)
                                    hasHigherType = true;
                                else if (compareType == 0) {
                                    DateTime retentionDate1 = calcRetentionDateBaseOnCustomRetentionInfo(schedule);
                                    DateTime retentionDate2 = calcRetentionDateBaseOnCustomRetentionInfo(s);
                                    if (retentionDate2 != null && retentionDate1 != null) {
                                        hasLongerRetention = retentionDate2.isAfter(retentionDate1);
                                        // When both retention dates fall on the same day, the
                                        // lower position also wins, even if neither date is later
                                        // than the other.
                                        if (DatetimeUtils.isSameDay(retentionDate2, retentionDate1))
                                            hasLowerPosition = s.getPosition().compareTo(schedule.getPosition()) < 0;
                                    }
                                }
                                alerter.l7info(
                                        Options.prefixedBy(job),
                                        "services.job.execution.schedules.priority.check.result2",
                                        schedule.getScheduleName(),
                                        s.getScheduleName(),
                                        hasHigherType,
                                        hasLongerRetention,
                                        hasLowerPosition
                                );
                            }
                        }
                        // Without the same start time a candidate never wins, whatever its type or
                        // retention.
                        return sameStartTime && (hasHigherType || hasLongerRetention || hasLowerPosition);
                    })
                    .findFirst().orElse(null);
            if (higherPrioritySchedule != null)
                hasHigherPrioritySchedule = true;
            return new ImmutablePair(hasHigherPrioritySchedule, higherPrioritySchedule);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Priority rules for a RUN_AFTER_JOB schedule. The candidates are the schedules of the listed
     * retention types, fetched by the caller. A candidate of another type wins if it runs today; a
     * RUN_AFTER_JOB candidate can win only when it watches the same trigger item and has the same
     * first trigger event. Returns the first winner or (false, null).
     */
    private Pair<Boolean, JobScheduleProperties> getHigherPriorityScheduleWithRunAfterJobSchedule(
            List<JobScheduleProperties> jobSchedules, JobScheduleProperties schedule, DateTime nowTz
    ) {
        DateTime retentionDate1 = calcRetentionDateBaseOnCustomRetentionInfo(schedule);
        boolean hasHigherPrioritySchedule = false;
        String naStr = Lang.get("common.na");
        JobScheduleProperties higherPrioritySchedule = jobSchedules.stream().filter(
                s -> {
                    if (s.getId().equals(schedule.getId()))
                        return false;
                    // Unlike the enabled path, the day check here compares the candidate's next
                    // runs with nowTz without converting them to the candidate's timezone.
                    boolean isScheduleRetentionTypeTheSame = s.getScheduleRetentionType().equals(ScheduleRetentionType.RUN_AFTER_JOB);
                    if (!isScheduleRetentionTypeTheSame) {
                        boolean isNextRunTheSame = s.getNextRun() != null && DatetimeUtils.isSameDay(s.getNextRun(), nowTz);
                        boolean isPrePlanRunTimeTheSame = s.getPreviousNextRun() != null && (DatetimeUtils.isSameDay(s.getPreviousNextRun(), nowTz));
                        alerter.l7info(
                                "services.job.execution.schedules.priority.check.result",
                                schedule.getScheduleName(),
                                s.getScheduleName(),
                                isScheduleRetentionTypeTheSame,
                                naStr,
                                isNextRunTheSame,
                                isPrePlanRunTimeTheSame
                        );
                        return isNextRunTheSame || isPrePlanRunTimeTheSame;
                    }
                    // Only the first trigger event of each schedule is compared, so both schedules
                    // need at least one trigger event.
                    if (s.getTriggerItem().equals(schedule.getTriggerItem()) && s.getTriggerEvents()[0].equals(schedule.getTriggerEvents()[0])) {
                        // Both immediate: the candidate wins only with a strictly later retention
                        // date.
                        if (s.getTriggerRunType().equals(ScheduleConstants.TriggerRunType.IMMEDIATELY) &&
                                schedule.getTriggerRunType().equals(ScheduleConstants.TriggerRunType.IMMEDIATELY)) {
                            DateTime retentionDate2 = calcRetentionDateBaseOnCustomRetentionInfo(s);
                            boolean hasLongerRetention = false;
                            if (retentionDate2 != null && retentionDate1 != null)
                                hasLongerRetention = retentionDate2.isAfter(retentionDate1);
                            alerter.l7info(
                                    "services.job.execution.schedules.priority.check.result3",
                                    schedule.getScheduleName(),
                                    s.getScheduleName(),
                                    schedule.getTriggerRunType(),
                                    s.getTriggerRunType(),
                                    hasLongerRetention,
                                    naStr
                            );
                            return hasLongerRetention;
                        }
                        // Checked schedule delayed: a candidate that already has an execution step
                        // started today wins. Without steps, its start is estimated as now plus
                        // its own delay; at 23:30 a one-hour delay gives 00:30 the next day, which
                        // is not the same day and so never wins.
                        if (schedule.getTriggerRunType().equals(ScheduleConstants.TriggerRunType.DELAYED)) {
                            List<JobExecutionStep> jobExecutionSteps = gr.getMultipleByAttribute(
                                    JobExecutionStep.class, null, "scheduleId", s.getId()
                            );
                            boolean hasHigher;
                            if (!jobExecutionSteps.isEmpty()) {
                                hasHigher = jobExecutionSteps.stream().anyMatch(
                                        val -> DatetimeUtils.isSameDay(val.getStarted(), nowTz)
                                );
                                alerter.l7info(
                                        "services.job.execution.schedules.priority.check.result3",
                                        schedule.getScheduleName(),
                                        s.getScheduleName(),
                                        schedule.getTriggerRunType(),
                                        s.getTriggerRunType(),
                                        naStr,
                                        hasHigher
                                );
                            } else {
                                long delayMillis = getDelayMillis(s.getTriggerRunType(), s.getEveryType(), s.getEvery());
                                DateTime estStartDate = nowTz.plus(delayMillis);
                                boolean hasRunTimeTheSame = DatetimeUtils.isSameDay(estStartDate, nowTz);

                                boolean hasLongerRetention = false;
                                DateTime retentionDate2 = calcRetentionDateBaseOnCustomRetentionInfo(s);
                                if (retentionDate2 != null && retentionDate1 != null)
                                    hasLongerRetention = retentionDate2.isAfter(retentionDate1);
                                hasHigher = hasRunTimeTheSame && hasLongerRetention;
                                alerter.l7info(
                                        "services.job.execution.schedules.priority.check.result3",
                                        schedule.getScheduleName(),
                                        s.getScheduleName(),
                                        schedule.getTriggerRunType(),
                                        s.getTriggerRunType(),
                                        hasLongerRetention,
                                        hasRunTimeTheSame
                                );
                            }
                            return hasHigher;
                        }
                        // A delayed candidate never outranks an immediate schedule; this case is
                        // only logged.
                        if (s.getTriggerRunType().equals(ScheduleConstants.TriggerRunType.DELAYED)
                                && schedule.getTriggerRunType().equals(ScheduleConstants.TriggerRunType.IMMEDIATELY)) {
                            alerter.l7info(
                                    "services.job.execution.schedules.priority.check.result3",
                                    schedule.getScheduleName(),
                                    s.getScheduleName(),
                                    schedule.getTriggerRunType(),
                                    s.getTriggerRunType(),
                                    naStr,
                                    naStr
                            );
                            return false;
                        }
                    }
                    // A candidate watching another trigger item or first event does not outrank
                    // the schedule.
                    return false;
                }

        ).findFirst().orElse(null);
        if (higherPrioritySchedule != null)
            hasHigherPrioritySchedule = true;
        return new ImmutablePair(hasHigherPrioritySchedule, higherPrioritySchedule);
    }

    /**
     * Compares the priorities of two schedule retention types.
     */
    private int compareScheduleRetentionTypePriority(ScheduleRetentionType type1, ScheduleRetentionType type2) {
        // Looks up each type's rank in SCHEDULE_RETENTION_TYPE_PRIORITY and compares them; a type
        // missing from that map leaves a null rank.
        return JobScheduleConstants.SCHEDULE_RETENTION_TYPE_PRIORITY.get(type1).compareTo(JobScheduleConstants.SCHEDULE_RETENTION_TYPE_PRIORITY.get(type2));
    }

    /**
     * Retention date of a schedule, or null unless both custom keep type and count are set. The
     * base is now in the schedule's resolved timezone, moved to the start time's hour and minute
     * with seconds zeroed when one is set. With start time 02:00 and a keep of 2 WEEKS, it is
     * today at 02:00 plus two weeks.
     */
    public DateTime calcRetentionDateBaseOnCustomRetentionInfo(JobScheduleProperties jobScheduleProperties){
        CustomKeepSavepointType customKeepSavepointType = jobScheduleProperties.getCustomKeepSavepointType();
        Integer customKeepSavepointCount = jobScheduleProperties.getCustomKeepSavepointCount();
        if (customKeepSavepointType != null && customKeepSavepointCount != null) {
            DateTime currentRetentionDate = DatetimeUtils.getCurrentDatetimeInTz(jobScheduleProperties.resolveTimezone());
            DateTime startDateTime = currentRetentionDate;
            Time startTime = jobScheduleProperties.getStartTime();
            if (startTime != null)
                startDateTime = currentRetentionDate
                        .withHourOfDay(startTime.getHours())
                        .withMinuteOfHour(startTime.getMinutes())
                        .withSecondOfMinute(0)
                        .withMillisOfSecond(0);

            return calcRetentionDateBaseOnCustomRetentionInfo(startDateTime, customKeepSavepointType, customKeepSavepointCount);
        }
        return null;
    }

    /**
     * Adds the keep period to the given date; null when the type or count is missing, and null for
     * any keep type other than the four cases below.
     */
    public DateTime calcRetentionDateBaseOnCustomRetentionInfo(
            final DateTime spCreatedDate,
            final CustomKeepSavepointType customKeepSavepointType,
            final Integer customKeepSavepointCount
    ){
        if (customKeepSavepointType != null && customKeepSavepointCount != null) {
            switch (customKeepSavepointType){
                case DAYS:
                    // One-element array so the anonymous closure can hand its result back to this
                    // method.
                    final Integer[] minutes = {null};
                    final Integer days = customKeepSavepointCount;
                    new RunAsClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            // The setting is read under the master system account; with it on, 3
                            // days adds 3 minutes, otherwise DatetimeUtils.toMinutes converts the
                            // days.
                            Boolean treatDaysAsMinutes = settingsService.getBooleanValue("system.job.run.test.treat.keep.backup.days.as.minutes",
                                    false);
                            minutes[0] = treatDaysAsMinutes ? days : DatetimeUtils.toMinutes(days);
                            return null;
                        }
                    }.runAsMasterSystemNoException();
                    return spCreatedDate.plusMinutes(minutes[0]);
                case WEEKS:
                    return spCreatedDate.plusWeeks(customKeepSavepointCount);
                case MONTHS:
                    return spCreatedDate.plusMonths(customKeepSavepointCount);
                case YEARS:
                    return spCreatedDate.plusYears(customKeepSavepointCount);
            }
        }
        return null;
    }

    /**
     * Callback the schedule service invokes for a queued entry. It holds ids rather than entities
     * and reloads the job and schedule when it fires. The four-argument constructor leaves the
     * custom retention fields null, so no retention override reaches the queued run.
     */
    private class JobScheduleCallback implements ScheduleCallback {

        private final Long jobId;
        private final Long jobScheduleId;
        private final BasicAccountInfo accountInfo;
        private final JobRunTask.RUN_TYPE runType;
        private Integer customKeepSavepointCount;
        private CustomKeepSavepointType customKeepSavepointType;

        public JobScheduleCallback(Long jobId, Long jobScheduleId, BasicAccountInfo accountInfo, JobRunTask.RUN_TYPE runType) {
            this.jobId = jobId;
            this.jobScheduleId = jobScheduleId;
            this.accountInfo = accountInfo;
            this.runType = runType;
        }

        public JobScheduleCallback(Long jobId, Long jobScheduleId, BasicAccountInfo accountInfo, JobRunTask.RUN_TYPE runType, Integer customKeepSavepointCount, CustomKeepSavepointType customKeepSavepointType) {
            this.jobId = jobId;
            this.jobScheduleId = jobScheduleId;
            this.accountInfo = accountInfo;
            this.runType = runType;
            this.customKeepSavepointCount = customKeepSavepointCount;
            this.customKeepSavepointType = customKeepSavepointType;
        }

        @Override
        public void execute(DateTime deadline) {
            try {
                Job job = gr.get(Job.class, jobId);
                // The deadline from the schedule service goes into the run request unchanged; the
                // run type and retention settings are the ones fixed when the entry was queued.
                initiateJobRun(job, accountInfo, deadline, runType, customKeepSavepointCount, customKeepSavepointType, jobScheduleId);
            } catch (Throwable t) {
                // Failures are logged and not passed back to the schedule service.
                alerter.error(t);
            }
        }

        @Override
        public void onNextRunDateDetermined(@N DateTime nextRunTz) {
            try {
                Job job = gr.get(Job.class, jobId);
                JobScheduleProperties jobSchedule = gr.get(JobScheduleProperties.class, jobScheduleId);
                if (job == null || jobSchedule == null) {
                    return;
                }
                // Persists the date on the job schedule; errors are logged, not thrown.
                jobService.updateNextRunDate(job, jobSchedule, nextRunTz);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }

    }

}
