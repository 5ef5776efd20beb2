/*
 * Builds the calendar view of the scheduled auto update. calculateFromSchedules checks the
 * caller's permission, then getUpdateCalendarEvent reads the schedule start and timezone from
 * AutoUpdateService. If the start falls in the requested range, it returns one event whose length
 * comes from getEstimatedMillis. That estimate averages recent succeeded runs from
 * AutoUpdateExecutionService and falls back to one hour when there are too few. Each layer wraps
 * any failure in its own exception type, so callers get at most one event or an exception.
 */
package com.company.product.services.autoupdate.core.calendar;

import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.autoupdate.core.AutoUpdateService;
import com.company.product.services.autoupdate.core.AutoUpdateServiceException;
import com.company.product.services.autoupdate.execution.AutoUpdateExecutionService;
import com.company.product.services.autoupdate.execution.exception.AutoUpdateExecutionServiceException;
import com.company.product.services.autoupdate.execution.model.AutoUpdateExecution;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class AutoUpdateCalendarService {

    @Autowired
    private AutoUpdateService autoUpdateService;

    @Autowired
    private AutoUpdateExecutionService autoUpdateExecutionService;

    private static final int ONE_SECOND_MILLIS = 1000;

    private static final int ONE_MINUTE_MILLIS = 60 * ONE_SECOND_MILLIS;

    private static final int ONE_HOUR_MILLIS = 60 * ONE_MINUTE_MILLIS;

    /**
     * Fallback duration of 3,600,000 ms (one hour), used when fewer than two succeeded executions
     * are returned.
     */
    private static final int DEFAULT_ESTIMATED_MILLIS = 60 * ONE_MINUTE_MILLIS;

    /**
     * Upper bound on how many execution durations go into the average.
     */
    private static final int MAX_SAMPLE_COUNT = 10;

    /**
     * Returns an empty list, not an exception, when the current user lacks the show permission;
     * otherwise it returns a list of zero or one event. The range is passed unchanged to
     * getUpdateCalendarEvent.
     */
    public List<CalendarEvent> calculateFromSchedules(DateTime fromDate, DateTime toDate) throws AutoUpdateCalendarServiceException {
        try {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            // The cast assumes the security context holds a UserAuthenticationToken; any exception
            // from this is caught below and wrapped.
            UserAuthenticationToken auth = (UserAuthenticationToken) authentication;
            boolean hasPermission = auth.hasPermission("PERMISSION_PRODUCT_UPDATE_SHOW");
            if (!hasPermission) {
                return new ArrayList<>();
            }

            List<CalendarEvent> eventDtos = new ArrayList<>();
            // Null means no schedule or a start outside the range, so nothing is added.
            CalendarEvent dto = getUpdateCalendarEvent(fromDate, toDate);
            if (dto != null) {
                eventDtos.add(dto);
            }
            return eventDtos;
        } catch (Throwable t) {
            throw new AutoUpdateCalendarServiceException(t);
        }
    }

    /**
     * Builds the calendar event for the scheduled auto update.
     *
     * @return the event, or null if no schedule is set or it starts outside the given range
     * @throws AutoUpdateServiceException
     */
    private CalendarEvent getUpdateCalendarEvent(DateTime fromDate, DateTime toDate) throws AutoUpdateServiceException {
        try {
            DateTime datetime = autoUpdateService.getAutoUpdateScheduleStartDate();
            String timezoneStr = autoUpdateService.getAutoUpdateScheduleTimezone();
            // Both schedule values must be set; if either is missing there is no event.
            if (datetime == null || timezoneStr == null) {
                return null;
            }
            long estimatedMillis = getEstimatedMillis();
            // TimeZone.getTimeZone falls back to GMT for an id it does not recognise, so an
            // unknown timezone string shifts the event rather than failing.
            DateTimeZone timezone = DateTimeZone.forTimeZone(TimeZone.getTimeZone(timezoneStr));
            DateTime startDate = DatetimeUtils.changeTimezone(datetime, timezone);
            // The end is an estimate: start plus the average run time. For example, a start of
            // 02:00 with an estimate of 1,800,000 ms ends at 02:30.
            DateTime endDate = startDate.plus(estimatedMillis);

            // only visible in the selected timeframe
            if (startDate.isBefore(fromDate) || startDate.isAfter(toDate)) {
                // isBefore and isAfter are strict, so a start exactly at fromDate or toDate is
                // kept.
                return null;
            }

            // hasActualEndDate is false because the end time is the estimate, not a recorded
            // finish.
            return new CalendarEvent().setTitle(Lang.get("autoupdate.update.product.calendar.event.name")).setColorId(CalendarEvent.COLOR_ID.RUNNING).setType(CalendarEvent.TYPE.AUTO_UPDATE).setStartDate(startDate).setEndDate(endDate).setHasActualEndDate(false);
        } catch (Throwable e) {
            throw new AutoUpdateServiceException(e);
        }
    }

    /**
     * Returns the mean duration in milliseconds of recent succeeded executions, or the one-hour
     * default.
     */
    public long getEstimatedMillis() throws AutoUpdateExecutionServiceException {
        long estimatedMillis = DEFAULT_ESTIMATED_MILLIS;

        // MAX_SAMPLE_COUNT + 1 because the last execution is left out of the average
        List<AutoUpdateExecution> executions = autoUpdateExecutionService.getSucceededExecutions(MAX_SAMPLE_COUNT + 1);
        // With zero or one execution nothing is averaged and the default stands.
        if (executions.size() > 1) {
            long totalTime = 0;
            for (int i = 0; i < executions.size() - 1; i++) {
                AutoUpdateExecution execution = executions.get(i);
                // Entries missing a start or finish add nothing to the total but still count in
                // the divisor, which lowers the average.
                if (execution.getFinished() != null && execution.getStarted() != null) {
                    totalTime += execution.getFinished().getMillis() - execution.getStarted().getMillis();
                }
            }
            // Integer division over size minus one entries. For example, 11 executions give 10
            // sampled durations, and 3 executions whose first two took 10 and 20 minutes average
            // to 15 minutes (900,000 ms).
            estimatedMillis = totalTime / (executions.size() - 1);
        }
        return estimatedMillis;
    }

}
