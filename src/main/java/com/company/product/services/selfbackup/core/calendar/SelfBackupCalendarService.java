/*
 * Builds calendar events for self-backup from three sources: executions still running, executions
 * finished within a date range, and future runs projected from the configured daily schedule. Each
 * public collector returns an empty list in multitenancy mode and wraps any Throwable in
 * SelfBackupCalendarServiceException. Running events end at the current time. Finished events end
 * at their recorded finish time, and their colour comes from getColorID by execution state.
 * Projected events last for the duration that getEstimateMillis derives from recent successful
 * runs, or one hour when there is too little history.
 */
package com.company.product.services.selfbackup.core.calendar;

import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.selfbackup.core.model.SelfBackupOptions;
import com.company.product.services.selfbackup.execution.SelfBackupExecutionService;
import com.company.product.services.selfbackup.execution.model.SelfBackupExecution;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.core.ScheduleCalculationService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SelfBackupCalendarService {

    @Autowired
    private ScheduleCalculationService scheduleCalculationService;

    @Autowired
    private SelfBackupService selfBackupService;

    @Autowired
    private SelfBackupExecutionService selfBackupExecutionService;

    @Autowired
    private SystemFormatsResolver systemFormatsResolver;

    /**
     * The limit is applied by getRunningExecutions, not by the loop here. Each event ends at the
     * time of this call and is flagged as having no actual end date, so its span grows with every
     * call.
     */
    public List<CalendarEvent> collectFromRunningSelfBackupExecution(int maxEventCount) throws SelfBackupCalendarServiceException {
        try {
            // Checked before any lookup, so in multitenancy mode no execution query happens at
            // all.
            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                return Collections.emptyList();
            }

            // Read once before the loop, so every running event in one result shares the same end
            // time.
            DateTime now = DatetimeUtils.getCurrentDatetime();
            List<SelfBackupExecution> selfBackupExecutions = selfBackupExecutionService.getRunningExecutions(maxEventCount);
            List<CalendarEvent> calendarEvents = new ArrayList<>(selfBackupExecutions.size());

            for (SelfBackupExecution selfBackupExecution: selfBackupExecutions) {
                CalendarEvent eventDto = new CalendarEvent()
                        .setType(CalendarEvent.TYPE.SELF_BACKUP)
                        .setTitle(Lang.get("calendar.event.selfbackup.title"))
                        .setColorId(CalendarEvent.COLOR_ID.RUNNING)
                        .setStartDate(selfBackupExecution.getStarted())
                        .setEndDate(now)
                        .setHasActualEndDate(false);
                calendarEvents.add(eventDto);
            }

            return calendarEvents;
        } catch (Throwable t) {
            throw new SelfBackupCalendarServiceException(t);
        }
    }

    /**
     * Unlike running events, these carry a target vid derived from the execution, use the recorded
     * finish as a real end date, and pick their colour from the execution state.
     */
    public List<CalendarEvent> collectFromFinishedSelfBackupExecution(DateTime fromDate, DateTime toDate, int maxEventCount) throws SelfBackupCalendarServiceException {
        try {
            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                return Collections.emptyList();
            }

            List<SelfBackupExecution> selfBackupExecutions = selfBackupExecutionService.getFinishedExecutions(fromDate, toDate, maxEventCount);
            List<CalendarEvent> calendarEvents = new ArrayList<>(selfBackupExecutions.size());

            for (SelfBackupExecution selfBackupExecution: selfBackupExecutions) {
                CalendarEvent eventDto = new CalendarEvent()
                    .setType(CalendarEvent.TYPE.SELF_BACKUP)
                    .setTitle(Lang.get("calendar.event.selfbackup.title"))
                    .setColorId(getColorID(selfBackupExecution.getState()))
                    .setTargetVid(InventoryTypeService.toVid(selfBackupExecution))
                    .setStartDate(selfBackupExecution.getStarted())
                    .setEndDate(selfBackupExecution.getFinished())
                    .setHasActualEndDate(true);
                calendarEvents.add(eventDto);
            }

            return calendarEvents;
        } catch (Throwable t) {
            throw new SelfBackupCalendarServiceException(t);
        }
    }

    /**
     * Projects future runs inside the range from the stored self-backup options and gives each one
     * the estimated duration. The count cap is enforced here rather than by the schedule
     * calculation.
     */
    public List<CalendarEvent> calculateFromSchedules(DateTime fromDate, DateTime toDate, int maxEventCount) throws SelfBackupCalendarServiceException {
        try {
            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                return Collections.emptyList();
            }

            List<CalendarEvent> calendarEvents = new ArrayList<>();
            SelfBackupOptions selfBackupOptions = selfBackupService.getSelfBackupOptions();
            // The reference time is the last scheduled run attempt, so run calculation is anchored
            // to when the schedule last fired.
            Schedule selfBackupSchedule = ScheduleUtils.fromDailyScheduleString(selfBackupOptions.getSchedule()).setReferenceTime(selfBackupOptions.getLastScheduledRunAttempt());
            // withZone keeps each instant but expresses it in the schedule's own timezone, so run
            // times are worked out on the schedule's local clock.
            DateTimeZone tz = DateTimeZone.forTimeZone(TimeZone.getTimeZone(selfBackupSchedule.resolveTimezone()));
            // The system's first day of week is converted to the schedule constant type and passed
            // along with the shifted range.
            List<DateTime> runDates = scheduleCalculationService.getRunDateTimes(
                    selfBackupSchedule,
                    fromDate.withZone(tz),
                    toDate.withZone(tz),
                    DtoHelperService.convertTo(ScheduleConstants.FIRST_DAY_OF_WEEK.class, systemFormatsResolver.getFirstDayOfWeek())
            );

            // Computed once outside the loop, so every projected event gets the same length.
            long estimatedMillis = getEstimateMillis();

            for (DateTime runDate: runDates) {
                // The cap is checked before adding. With a cap of 3 and five run dates, three
                // events are returned, and a cap of 0 gives an empty list. A negative cap never
                // matches, so every run date becomes an event.
                if (calendarEvents.size() == maxEventCount) {
                    return calendarEvents;
                }

                CalendarEvent eventDto = new CalendarEvent()
                    .setType(CalendarEvent.TYPE.SELF_BACKUP)
                    .setTitle(Lang.get("calendar.event.selfbackup.title"))
                    .setColorId(CalendarEvent.COLOR_ID.ENABLED)
                    .setTargetVid(null)
                    .setStartDate(runDate)
                    .setEndDate(runDate.plus(estimatedMillis))
                    .setHasActualEndDate(false);

                calendarEvents.add(eventDto);
            }

            return calendarEvents;
        } catch (Throwable t) {
            throw new SelfBackupCalendarServiceException(t);
        }
    }

    /**
     * Averages the durations of recent successful executions. With fewer than two executions it
     * keeps the default of one hour (3,600,000 ms).
     */
    public long getEstimateMillis() throws SelfBackupCalendarServiceException {
        long estimatedMillis = 60 * 60 * 1000;
        try {
            // Asks for up to 11 executions. Since the final element is skipped, at most 10
            // durations enter the average.
            List<SelfBackupExecution> executions =  selfBackupExecutionService.getSucceededExecutions(11);
            if (executions.size() > 1) { // skip last element
                long totalTime = 0;
                for (int i = 0; i < executions.size() - 1; i++) {
                    SelfBackupExecution execution = executions.get(i);
                    if (execution.getFinished() != null && execution.getStarted() != null) {
                        totalTime += execution.getFinished().getMillis() - execution.getStarted().getMillis();
                    }
                }
                // Example: durations of 10, 20 and 30 minutes in list order give (10 + 20) / 2 =
                // 15 minutes. An entry missing a start or finish adds zero but still counts in the
                // divisor.
                estimatedMillis = totalTime / ((long) executions.size() - 1);
            }

            return estimatedMillis;
        } catch (Throwable t) {
            throw new SelfBackupCalendarServiceException(t);
        }
    }

    /**
     * RUNNING and CREATED both show as ENABLED. Any other state throws
     * FeatureNotSupportedException, and a null state makes the enum switch throw
     * NullPointerException.
     */
    public CalendarEvent.COLOR_ID getColorID(SelfBackupExecution.STATE state) {
        switch (state) {
            case SUCCEEDED: return CalendarEvent.COLOR_ID.SUCCEEDED;
            case RUNNING:
            case CREATED: return CalendarEvent.COLOR_ID.ENABLED;
            case FAILED: return CalendarEvent.COLOR_ID.FAILED;
            case STOPPED: return CalendarEvent.COLOR_ID.STOPPED;
            default: throw new FeatureNotSupportedException("Unsupported self-backup state: " + state);
        }
    }
}
