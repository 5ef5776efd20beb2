/*
 * Contract for calendar events in a date window. One call covers all sources, and the other covers
 * a single target item given by its vid, schedules and name. Both take the client's offset to UTC
 * as an int and an optional boxed maximum count, and both declare CalendarManagementException.
 */
package com.company.product.api.services.calendar;

import com.company.product.api.services.calendar.dto.CalendarEventDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.ui.api.filter.ListResponse;

import org.joda.time.DateTime;

/**
 * Remoting API of the CalendarManagement action; CalendarFacade implements it.
 */
public interface CalendarManagement {

    ListResponse<CalendarEventDto> getCalendarEvents(DateTime fromDate, DateTime toDate, int clientTimeOffsetToUtc, Integer maxEventCount) throws CalendarManagementException;

    ListResponse<CalendarEventDto> getTargetItemCalendarEvents(String currentTargetItemVid, ScheduleDto[] currentTargetItemSchedules, String currentTargetItemName, DateTime fromDate, DateTime toDate, int clientTimeOffsetToUtc, Integer maxEventCount) throws CalendarManagementException;
}
