/*
 * Supplies the calendar with auto-update entries. The running and finished collections are always
 * empty, and hasFinishedTargetItemExecutions is always false. Only the schedule-based calculation
 * does work: it passes the date range to AutoUpdateCalendarService. hasScheduleItemsExecutions
 * asks AutoUpdateService whether a start date is scheduled.
 */
package com.company.product.services.autoupdate.core.calendar;

import com.company.product.services.autoupdate.core.AutoUpdateService;
import com.company.product.services.calendar.core.integration.CalendarServiceIntegration;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.util.schedule.model.Schedule;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The scheduled product update in the calendar. Only the run to come is shown; past updates are
 * not calendar items.
 */
@Service
public class AutoUpdateCalendarServiceIntegration implements CalendarServiceIntegration {

    @Autowired
    private AutoUpdateCalendarService autoUpdateCalendarService;

    @Autowired
    private AutoUpdateService autoUpdateService;

    @Override
    public List<CalendarEvent> collectFromRunningTargetItemExecutions(int maxEventCount) {
        return Collections.emptyList();
    }

    @Override
    public List<CalendarEvent> collectFromFinishedTargetItemExecutions(DateTime fromDate, DateTime toDate, int maxEventCount) {
        return Collections.emptyList();
    }

    @Override
    public List<CalendarEvent> calculateFromSchedules(@N String currentTargetItemVid, List<Schedule> schedules, DateTime fromDate,
            DateTime toDate, int maxEventCount) throws GenericServiceException {
        // A limit of zero or less yields no events without calling the calendar service. A
        // positive limit is not passed on, and currentTargetItemVid and schedules are ignored.
        if (maxEventCount <= 0) {
            return Collections.emptyList();
        }
        return autoUpdateCalendarService.calculateFromSchedules(fromDate, toDate);
    }

    @Override
    public boolean hasFinishedTargetItemExecutions() {
        return false;
    }

    @Override
    public boolean hasScheduleItemsExecutions() {
        // Any exception from the lookup is taken as no schedule, so this check never fails the
        // calendar.
        try {
            return autoUpdateService.getAutoUpdateScheduleStartDate() != null;
        } catch (Exception e) {
            return false;
        }
    }
}
