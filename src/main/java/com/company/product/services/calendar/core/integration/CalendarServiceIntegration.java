/*
 * Contract that each kind of calendar item implements, so the calendar can gather events the same
 * way for all of them. It covers running executions, finished executions in a date range and
 * occurrences computed from schedules, each capped by maxEventCount. Two checks tell whether any
 * finished executions or scheduled items exist.
 */
package com.company.product.services.calendar.core.integration;

import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.util.schedule.model.Schedule;

import java.util.List;

import org.joda.time.DateTime;

/**
 * A kind of item shown in the calendar (jobs, the product update, repository maintenance,
 * self-backup): its running and finished executions and its runs to come.
 */
public interface CalendarServiceIntegration {

    enum TYPE {
        JOB,
        AUTO_UPDATE,
        REPO_MAINTENANCE,
        SELF_BACKUP
    }

    List<CalendarEvent> collectFromRunningTargetItemExecutions(int maxEventCount) throws GenericServiceException;

    List<CalendarEvent> collectFromFinishedTargetItemExecutions(DateTime fromDate, DateTime toDate, int maxEventCount)
            throws GenericServiceException;

    List<CalendarEvent> calculateFromSchedules(@N String currentTargetItemVid, List<Schedule> schedules, DateTime fromDate,
            DateTime toDate, int maxEventCount) throws GenericServiceException;

    boolean hasFinishedTargetItemExecutions() throws GenericServiceException;

    boolean hasScheduleItemsExecutions();
}
