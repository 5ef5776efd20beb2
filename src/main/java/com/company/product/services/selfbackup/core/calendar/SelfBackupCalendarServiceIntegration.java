/*
 * Feeds the calendar with self-backup events by handing each query to SelfBackupCalendarService,
 * and answers whether there is anything to show at all. Both yes-or-no checks return false in
 * multitenancy mode. Otherwise one looks at the ids of finished executions, and the other looks at
 * the daily schedule text kept in the self-backup options.
 */
package com.company.product.services.selfbackup.core.calendar;

import com.company.product.services.calendar.core.integration.CalendarServiceIntegration;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.selfbackup.core.model.SelfBackupOptions;
import com.company.product.services.selfbackup.execution.SelfBackupExecutionService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The self-backup in the calendar: its running and finished executions and its runs to come. The
 * self-backup has its own schedule, so the schedules of the item shown are not used.
 */
@Service
public class SelfBackupCalendarServiceIntegration implements CalendarServiceIntegration {

    /**
     * Builds every self-backup event list. This class only forwards the calendar's time window and
     * event cap to it.
     */
    @Autowired
    private SelfBackupCalendarService selfBackupCalendarService;

    @Autowired
    private SelfBackupExecutionService selfBackupExecutionService;

    @Autowired
    private SelfBackupService selfBackupService;

    @Override
    public List<CalendarEvent> collectFromRunningTargetItemExecutions(int maxEventCount) throws GenericServiceException {
        return selfBackupCalendarService.collectFromRunningSelfBackupExecution(maxEventCount);
    }

    @Override
    public List<CalendarEvent> collectFromFinishedTargetItemExecutions(DateTime fromDate, DateTime toDate, int maxEventCount)
            throws GenericServiceException {
        return selfBackupCalendarService.collectFromFinishedSelfBackupExecution(fromDate, toDate, maxEventCount);
    }

    @Override
    public List<CalendarEvent> calculateFromSchedules(@N String currentTargetItemVid, List<Schedule> schedules, DateTime fromDate,
                                                      DateTime toDate, int maxEventCount) throws GenericServiceException {
        // Only the window and the cap are passed on. currentTargetItemVid may be null and is never
        // read, so the same events come back for every item.
        return selfBackupCalendarService.calculateFromSchedules(fromDate, toDate, maxEventCount);
    }

    @Override
    public boolean hasFinishedTargetItemExecutions() throws GenericServiceException {
        // Because && stops at the first false, the finished execution ids are fetched only outside
        // multitenancy mode.
        return !MultitenancyInfoService.isMultitenancyModeEnabled() && !selfBackupExecutionService.getFinishedExecutionIds().isEmpty();
    }

    @Override
    public boolean hasScheduleItemsExecutions() {
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return false;
        }
        SelfBackupOptions options = selfBackupService.getSelfBackupOptions();
        // Missing options give no schedule. Otherwise the options' schedule text is parsed as a
        // daily schedule.
        Schedule schedule = options == null ? null : ScheduleUtils.fromDailyScheduleString(options.getSchedule());
        // A schedule counts only when its on value is present and above zero: on = 1 gives true,
        // while on = 0, a null on or a null schedule gives false.
        return schedule != null && schedule.getOn() != null && schedule.getOn() > 0;
    }
}
