/*
 * Builds calendar events for jobs from three sources: executions that have finished, executions
 * still running, and forecasts from job schedules. Forecasting goes through calculate, which
 * expands each schedule into run dates within the window and then adds events for jobs chained by
 * trigger schedules, following the chain recursively up to MAX_RECURSIVE_DEEP levels. Event
 * durations come from the schedule's own start and end times where available, otherwise from an
 * average of past successful runs, defaulting to one hour. Visibility is checked per job type
 * before any event is emitted.
 */
package com.company.product.services.job.management.core.calendar;

import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.exceptions.JobExecutionServiceException;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.scheduling.JobSchedulingService;
import com.company.product.services.job.management.facade.security.JobSecurityCheckService;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.core.ScheduleCalculationService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class JobCalendarService {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private JobExecutionService jobExecutionService;
    @Autowired
    private JobSchedulingService jobSchedulingService;
    @Autowired
    private ScheduleCalculationService scheduleCalculationService;
    @Autowired
    private JobService jobService;
    @Autowired
    private SystemFormatsResolver systemFormatsResolver;
    /**
     * Defines maximum recursive deep when calculates triggered jobs events
     */
    private static final int MAX_RECURSIVE_DEEP = 5;

    /**
     * Maps each finished execution to one event with its real start and finish times, so
     * hasActualEndDate is true; the execution also supplies the sub-target, unlike forecast
     * events, which only set the job target. Executions whose job type the user may not view are
     * dropped, so fewer than maxEventCount events can come back.
     */
    public List<CalendarEvent> collectFromFinishedJobExecutions(DateTime fromDate, DateTime toDate, int maxEventCount) throws JobCalendarServiceException {
        try {
            List<JobExecution> jobExecutions = jobExecutionService.getFinishedExecutions(fromDate, toDate, maxEventCount);
            List<CalendarEvent> result = new ArrayList<>(jobExecutions.size());
            for (JobExecution jobExecution : jobExecutions) {
                if (!JobSecurityCheckService.hasViewByType(jobExecution.getJob().getType())) {
                    continue;
                }

                CalendarEvent eventDto = new CalendarEvent()
                        .setType(CalendarEvent.TYPE.JOB)
                        .setTitle(jobExecution.getJob().getName())
                        .setColorId(getColorId(jobExecution.getState()))
                        .setTargetVid(InventoryTypeService.toVid(jobExecution.getJob()))
                        .setTargetSubVid(InventoryTypeService.toVid(jobExecution))
                        .setStartDate(jobExecution.getStarted())
                        .setEndDate(jobExecution.getFinished())
                        .setHasActualEndDate(true);
                result.add(eventDto);
            }
            return result;
        } catch (JobExecutionServiceException e) {
            throw new JobCalendarServiceException(e);
        }
    }

    public List<CalendarEvent> collectFromRunningJobExecutions(int maxEventCount) throws JobCalendarServiceException {
        try {
            // Captured once before the query, so every running event shares the same provisional
            // end time.
            DateTime now = DatetimeUtils.getCurrentDatetime();
            List<JobExecution> jobExecutions = jobExecutionService.getRunningExecutions(maxEventCount);
            List<CalendarEvent> result = new ArrayList<>(jobExecutions.size());
            for (JobExecution jobExecution : jobExecutions) {
                if (!JobSecurityCheckService.hasViewByType(jobExecution.getJob().getType())) {
                    continue;
                }

                CalendarEvent eventDto = new CalendarEvent()
                        .setType(CalendarEvent.TYPE.JOB)
                        .setTitle(jobExecution.getJob().getName())
                        .setColorId(CalendarEvent.COLOR_ID.RUNNING)
                        .setTargetVid(InventoryTypeService.toVid(jobExecution.getJob()))
                        .setStartDate(jobExecution.getStarted())
                        .setEndDate(now)
                        .setHasActualEndDate(false);
                result.add(eventDto);
            }
            return result;

        } catch (JobExecutionServiceException e) {
            throw new JobCalendarServiceException(e);
        }
    }

    /**
     * Read-only, and noRollbackFor Throwable keeps the transaction from being marked for rollback
     * when an exception is thrown. Order of work: the current job's schedules (if it has been
     * saved), then every other visible job's enabled non-trigger schedules, then, for an unsaved
     * job, its trigger and own schedules, which can refer to events collected so far.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<CalendarEvent> calculateFromSchedules(@N Job currentJob, 
            @N List<Schedule> currentJobSchedules, DateTime fromDate, DateTime toDate, int maxEventCount) throws JobCalendarServiceException {
        try {
            List<CalendarEvent> result = new ArrayList<>();

            // A null list becomes empty so the final isEmpty check and iteration need no null
            // guards.
            currentJobSchedules = currentJobSchedules != null ? currentJobSchedules : Collections.emptyList();
            
            // Collect calendar data from job schedules that are attached to job in DB
            List<Job> jobs = gr.getAll(Job.class);
            // A null currentJob means the schedules belong to a job not yet saved; those are
            // handled after the loop instead.
            boolean hasCurrentJob = (currentJob != null);
            UserAuthenticationToken auth = AuthenticationInfoService.getUserAuthentication();
            // The passed-in schedules are used rather than the stored ones, so edits not yet saved
            // show up in the preview. Without an authenticated user, nothing is added for the
            // current job.
            if (hasCurrentJob && auth != null && JobSecurityCheckService.hasView(auth, currentJob.getType())) {
                result.addAll(calculate(currentJobSchedules, currentJob, fromDate, toDate));
            }

            for (Job job : jobs) {
                // The current job is skipped here by id because its passed-in schedules were
                // already calculated above; without this it would appear twice. With no
                // authenticated user every stored job is skipped.
                if (auth == null || !JobSecurityCheckService.hasView(auth, job.getType()) || !job.hasEnabledSchedules() || (hasCurrentJob && currentJob.getId().equals(job.getId()))) {
                    continue;
                }
                // The limit is checked only between jobs and calculate adds all of a job's events
                // at once, so the result can exceed maxEventCount by up to one job's worth.
                if (result.size() >= maxEventCount) {
                    break;
                }

                List<Schedule> schedules = new ArrayList<>();
                for (JobScheduleProperties jobSchedule : job.getJobSchedules()) {
                    // Trigger schedules are excluded because their events are derived from parent
                    // events inside calculate rather than from calendar rules.
                    if (jobSchedule.getEnabled() && !jobSchedule.isTrigger()) {
                        DateTime referenceTime = getReferenceTime(jobSchedule);
                        Schedule schedule = DtoHelperService.createFromJobSchedule(null, null, referenceTime, jobSchedule);
                        schedules.add(schedule);
                    }
                }

                if (!schedules.isEmpty()) {
                    result.addAll(calculate(schedules, job, fromDate, toDate));
                }
            }
            if (!hasCurrentJob && !currentJobSchedules.isEmpty()) {
                // Unsaved job: add events of its trigger schedules based on the events collected so far,
                // then the events of its own schedules
                result.addAll(calculateUnsavedTriggerJob(currentJobSchedules, result));
                result.addAll(calculate(currentJobSchedules, null, fromDate, toDate));
            }
            return result;
        } catch (Throwable e) {
            throw new JobCalendarServiceException(e);
        }
    }

    /**
     * Picks the instant from which run dates are computed so that the stored next run is itself
     * produced. For a periodic schedule it steps back one period, e.g. every 15 MINUTE gives
     * 15*60*1000 = 900000 ms before nextRun; for any other schedule it steps back 1 ms. Without a
     * next run, the current time in the schedule's zone is used.
     */
    private DateTime getReferenceTime(JobScheduleProperties jobSchedule) {
        DateTime referenceTime;
        final long minusMillis;
        if (jobSchedule.getNextRun() != null) {
            if (jobSchedule.isPeriodic()) {
                int every = jobSchedule.getEvery();
                switch (jobSchedule.getEveryType()) {
                    case SECOND:
                        minusMillis = every * 1000;
                        break;
                    case MINUTE:
                        minusMillis = every * 60 * 1000;
                        break;
                    case HOUR:
                        minusMillis = every * 60L * 60 * 1000;
                        break;
                    case DAY:
                        minusMillis = every * 24L * 60 * 60 * 1000;
                        break;
                    default:
                        // Any every-type beyond the four handled aborts the calculation; the
                        // message reports the schedule type, or the retention type when the type
                        // is null.
                        throw new FeatureNotSupportedException("Unsupported schedule type: " + (jobSchedule.getType() != null ? jobSchedule.getType() : jobSchedule.getScheduleRetentionType()));
                }
            } else {
                // One millisecond before next run, to be able to get execution on nextRun time
                minusMillis = 1;
            }
            // The result is expressed in the schedule's own zone so later date arithmetic follows
            // that zone.
            DateTimeZone tz = DateTimeZone.forTimeZone(TimeZone.getTimeZone(jobSchedule.resolveTimezone()));
            referenceTime = jobSchedule.getNextRun().minus(minusMillis).withZone(tz);
        } else {
            referenceTime = DatetimeUtils.getCurrentDatetimeInTz(jobSchedule.resolveTimezone());
        }
        return referenceTime;
    }

    /**
     * Builds events for a job not yet saved, which has no stored executions, so
     * getEstimatedMillis(null) yields the one-hour default. Each trigger schedule matches parent
     * events whose target equals its trigger item; the event starts at the parent's end plus the
     * schedule delay. Events carry no title or target because the job has none yet.
     */
    private List<CalendarEvent> calculateUnsavedTriggerJob(List<Schedule> schedules, List<CalendarEvent> candidateParentResult) throws JobExecutionServiceException {
        List<CalendarEvent> triggeredEvents = new ArrayList<>();
        long estimatedMillis = getEstimatedMillis(null);
        for (Schedule schedule : schedules) {
            if (!schedule.isTrigger()) {
                continue;
            }
            long delayMillis = jobSchedulingService.getDelayMillis(schedule);
            for (CalendarEvent parentEventDto : candidateParentResult) {
                // Events from the unsaved job itself have a null target and are skipped here, so
                // it never triggers itself.
                if (parentEventDto.getTargetVid() == null || !parentEventDto.getTargetVid().equals(schedule.getTriggerItem())) {
                    continue;
                }
                
                DateTime startDate = parentEventDto.getEndDate().plus(delayMillis);
                DateTime endDate = startDate.plus(estimatedMillis);

                CalendarEvent eventDto = new CalendarEvent()
                        .setType(CalendarEvent.TYPE.JOB)
                        .setColorId(CalendarEvent.COLOR_ID.ENABLED)
                        .setTargetVid(null)
                        .setStartDate(startDate)
                        .setEndDate(endDate)
                        .setHasActualEndDate(false);
                triggeredEvents.add(eventDto);
            }
        }
        return triggeredEvents;
    }

    /**
     * Expands schedules into events for one job, or for an unsaved job when job is null (then no
     * title, no target, always ENABLED colour, and no triggered-job expansion). Triggered jobs are
     * appended after all direct events, so they appear later in the list.
     */
    private List<CalendarEvent> calculate(List<Schedule> schedules, @N Job job, DateTime fromDate, DateTime toDate) throws JobCalendarServiceException {
        try {
            List<CalendarEvent> result = new ArrayList<>();
            long estimatedMillis = getEstimatedMillis(job);
            if (job != null) {
                job = gr.reattach(job);
            }
            for (Schedule schedule : schedules) {
                // Each schedule is evaluated in its own time zone; the window bounds are converted
                // to it and the system's first day of the week is passed for week-based rules.
                DateTimeZone tz = DateTimeZone.forTimeZone(TimeZone.getTimeZone(schedule.resolveTimezone()));
                List<DateTime> runDates = scheduleCalculationService.getRunDateTimes(schedule, fromDate.withZone(tz), toDate.withZone(tz),DtoHelperService.convertTo(ScheduleConstants.FIRST_DAY_OF_WEEK.class,systemFormatsResolver.getFirstDayOfWeek()));
                
                long duration = estimatedMillis;
                boolean hasActualEndDate = false;
                // A non-periodic or daily schedule with an end time uses its own span, marked as
                // an actual end; otherwise the estimated duration applies.
                if ((!schedule.isPeriodic() || schedule.getEveryType().equals(ScheduleConstants.EveryType.DAY)) && schedule.getEndTime() != null) {
                    duration = schedule.getEndTime().getTime() - schedule.getStartTime().getTime();
                    if (duration < 0) {
                        // An end earlier than the start is taken as the next day: start 22:00, end
                        // 02:00 gives -20 h + 24 h = 4 h.
                        duration += 86400000; // next day 24 * 60 * 60 * 1000;
                    }
                    hasActualEndDate = true;
                }
                for (DateTime runDate : runDates) {
                    CalendarEvent eventDto = new CalendarEvent()
                            .setType(CalendarEvent.TYPE.JOB)
                            .setTitle((job != null) ? job.getName() : null)
                            .setColorId(((job != null) && !job.getEnabledForProcessing()) ? CalendarEvent.COLOR_ID.DISABLED : CalendarEvent.COLOR_ID.ENABLED)
                            .setTargetVid((job != null) ? InventoryTypeService.toVid(job) : null)
                            .setStartDate(runDate)
                            .setEndDate(runDate.plus(duration))
                            .setHasActualEndDate(hasActualEndDate);
                    result.add(eventDto);
                }
            }
            if (job != null) {
                List<CalendarEvent> triggerJobsResult = new ArrayList<>();
                // Triggered events go into a separate list so that the recursion iterates over
                // result without it being modified, and are merged afterwards.
                calculateTriggeredJobs(job, result, triggerJobsResult, toDate, 0);
                result.addAll(triggerJobsResult);
            }
            return result;
        } catch (Throwable t) {
            throw new JobCalendarServiceException(t);
        }
    }

    /**
     * Averages durations of up to eleven succeeded executions, leaving out the last one in the
     * returned list. With durations 10 min and 20 min for the first two of three, (10+20)/2 = 15
     * min. Fewer than two executions, or a null job, keep the one-hour default. An execution
     * lacking a start or finish adds zero but still counts in the divisor, pulling the average
     * down.
     */
    public long getEstimatedMillis(@N Job job) throws JobExecutionServiceException {
        long estimatedMillis = 1 * 60 * 60 * 1000; // default estimation is 1 hour
        if (job == null) {
            return estimatedMillis;
        }
        List<JobExecution> jobExecutions = jobExecutionService.getSucceededExecutions(job, 11);
        if (jobExecutions.size() > 1) {
            long totalTime = 0;
            for (int i = 0; i < jobExecutions.size() - 1; i++) {
                JobExecution jobExecution = jobExecutions.get(i);
                if (jobExecution.getFinished() != null && jobExecution.getStarted() != null) {
                    totalTime += jobExecution.getFinished().getMillis() - jobExecution.getStarted().getMillis();
                }
            }
            estimatedMillis = totalTime / (jobExecutions.size() - 1);
        }
        return estimatedMillis;
    }

    private void calculateTriggeredJobs(Job parentJob, List<CalendarEvent> parentJobResult, List<CalendarEvent> allResult, DateTime toDate, int recursiveDeep) throws JobServiceException, JobExecutionServiceException {
        // Recursion stops at the depth limit or when the parent produced no events, since
        // triggered events are derived only from parent events.
        if (recursiveDeep == MAX_RECURSIVE_DEEP || parentJobResult.isEmpty()) {
            // don't go deep too much
            return;
        }
        List<Job> triggeredJobs = jobService.getTriggeredJobs(parentJob);
        // Trigger schedules of other jobs name their parent by this identifier, so it is compared
        // against each schedule's trigger item.
        String triggeredJobVid = InventoryTypeService.toVid(parentJob);

        for (Job triggeredJob : triggeredJobs) {
            List<CalendarEvent> currentJobResult = new ArrayList<>();
            long estimatedMillis = getEstimatedMillis(triggeredJob);

            for (JobScheduleProperties jobSchedule : triggeredJob.getJobSchedules()) {
                // Only enabled trigger schedules that point at this particular parent count; a job
                // triggered by several parents gets events only for the schedule naming this one.
                if (!jobSchedule.getEnabled() || !jobSchedule.isTrigger() || !triggeredJobVid.equals(jobSchedule.getTriggerItem())) {
                    continue;
                }
                long delayMillis = jobSchedulingService.getDelayMillis(jobSchedule);
                for (CalendarEvent parentEventDto : parentJobResult) {
                    // Each parent event yields one triggered event, starting after the parent's
                    // end plus the configured delay and lasting the estimated time.
                    DateTime startDate = parentEventDto.getEndDate().plus(delayMillis);
                    DateTime endDate = startDate.plus(estimatedMillis);
                    // toDate is converted into the start's zone before comparing; only events
                    // starting after the window end are dropped, so earlier ones are kept even if
                    // they start before fromDate.
                    if (startDate.isAfter(toDate.withZone(startDate.getZone()))) {
                        continue;
                    }
                    
                    CalendarEvent eventDto = new CalendarEvent()
                            .setTitle(triggeredJob.getName())
                            .setType(CalendarEvent.TYPE.JOB)
                            .setColorId(triggeredJob.getEnabledForProcessing() ? CalendarEvent.COLOR_ID.ENABLED : CalendarEvent.COLOR_ID.DISABLED)
                            .setTargetVid(InventoryTypeService.toVid(triggeredJob))
                            .setStartDate(startDate)
                            .setEndDate(endDate)
                            .setHasActualEndDate(false);
                    currentJobResult.add(eventDto);
                }
            }
            allResult.addAll(currentJobResult);
            // Only this job's new events feed the next level, so each level chains from its direct
            // parent; depth grows by one per level.
            calculateTriggeredJobs(triggeredJob, currentJobResult, allResult, toDate, recursiveDeep + 1);
        }
    }

    /**
     * Maps only terminal execution states to colours; running events get their colour directly
     * elsewhere.
     */
    public CalendarEvent.COLOR_ID getColorId(JobExecution.STATE state) {
        switch (state) {
            case SUCCEEDED:
                return CalendarEvent.COLOR_ID.SUCCEEDED;
            case FAILED:
                return CalendarEvent.COLOR_ID.FAILED;
            case STOPPED:
                return CalendarEvent.COLOR_ID.STOPPED;
            case SKIPPED:
                return CalendarEvent.COLOR_ID.SKIPPED;
            default:
                throw new FeatureNotSupportedException("Unsupported job execution state: " + state);
        }
    }

}
