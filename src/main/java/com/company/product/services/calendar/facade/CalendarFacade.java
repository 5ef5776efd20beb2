/*
 * Serves calendar events to remote callers. Both public entry points pass straight to
 * doGetCalendarEvents. That method checks the date window and the event limit, then asks each
 * CalendarServiceIntegration for running, scheduled and finished events until the limit is
 * reached. The integrations return CalendarEvent lists; the toDto overloads copy them into
 * CalendarEventDto, and the events are then moved into the client's zone, renumbered, titled and
 * sorted by start time. Any failure after validation reaches the caller as a
 * CalendarManagementException.
 */
package com.company.product.services.calendar.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.calendar.CalendarManagement;
import com.company.product.api.services.calendar.CalendarManagementException;
import com.company.product.api.services.calendar.dto.CalendarEventDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.calendar.core.integration.CalendarServiceIntegration;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(CalendarManagement.class)
public class CalendarFacade implements CalendarManagement {

    @Autowired
    private IntegrationLocatorService integration;

    /**
     * Whole-calendar view with no target item: no extra schedules are passed, and untitled events
     * get currentTargetItemName, which is null here.
     */
    @RemotingApiMethod(disableBuffering = true)
    @Secured("PERMISSION_VIEW_CALENDAR")
    @Licensed(property = LicensingConstants.PROPERTY.DASH_CAN_USE_CALENDARS, value = true)
    public ListResponse<CalendarEventDto> getCalendarEvents(DateTime fromDate, DateTime toDate,
                                                            int clientTimeOffsetToUtc, Integer maxEventCount)
            throws CalendarManagementException {
        return doGetCalendarEvents(null, null, null, fromDate, toDate,
                clientTimeOffsetToUtc, maxEventCount);
    }

    /**
     * Per-item view: the item's vid decides which events count as its own for titling, and its
     * schedules go to every integration's calculateFromSchedules.
     */
    @RemotingApiMethod(disableBuffering = true)
    @Licensed(property = LicensingConstants.PROPERTY.JOB_USE_CALENDAR_VIEW, value = true)
    public ListResponse<CalendarEventDto> getTargetItemCalendarEvents(String currentTargetItemVid,
                                                                      ScheduleDto[] currentTargetItemSchedules,
                                                                      String currentTargetItemName,
                                                                      DateTime fromDate, DateTime toDate,
                                                                      int clientTimeOffsetToUtc, Integer maxEventCount)
            throws CalendarManagementException {
        return doGetCalendarEvents(currentTargetItemVid, currentTargetItemSchedules, currentTargetItemName, fromDate,
                toDate, clientTimeOffsetToUtc, maxEventCount);
    }

    private ListResponse<CalendarEventDto> doGetCalendarEvents(@N String currentTargetItemVid,
                                                               @N ScheduleDto[] currentTargetItemSchedules,
                                                               @N String currentTargetItemName,
                                                               DateTime fromDate, DateTime toDate,
                                                               int clientTimeOffsetToUtc, @N Integer maxEventCount)
            throws CalendarManagementException {
        ValidationUtils.assertNotNull(fromDate, "common.error.empty.value", new Object[]{"fromDate"});
        ValidationUtils.assertNotNull(toDate, "common.error.empty.value", new Object[]{"toDate"});
        // The offset is in milliseconds, so 3600000 gives a fixed +01:00 zone; both bounds are
        // converted to it before the days are counted.
        DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
        fromDate = DatetimeUtils.changeTimezone(fromDate, clientZone);
        toDate = DatetimeUtils.changeTimezone(toDate, clientZone);
        // Adding one counts both end days: a difference of 0 gives 1 day and a difference of 63
        // gives 64, the largest span accepted.
        long dayCount = DatetimeUtils.getDateDifferenceDays(fromDate.getMillis(), toDate.getMillis()) + 1;
        ValidationUtils.assertInRange(dayCount, 1L, 64L, "common.error.valid.number.range",
                new Object[]{"dayCount"});
        // Null falls back to the global cap, which is also the upper bound checked next, so a null
        // limit always passes.
        if (maxEventCount == null) {
            maxEventCount = CommonConstants.MAX_CALENDAR_EVENT_COUNT;
        }
        ValidationUtils.assertInRange(maxEventCount, 1, CommonConstants.MAX_CALENDAR_EVENT_COUNT, "common.error.valid.number.range",
                new Object[]{"maxEventCount"});
        try {
            List<CalendarEventDto> result = new ArrayList<>();
            // Taken once, so every integration and every window test below compares against the
            // same instant.
            DateTime now = DatetimeUtils.getCurrentDatetimeInTz(clientZone);
            Collection<CalendarServiceIntegration> calendarServiceIntegrations = integration
                    .getIntegrations(CalendarServiceIntegration.class)
                    .getIntegrations();
            for (CalendarServiceIntegration integration : calendarServiceIntegrations) {
                // The limit is shared across integrations. With a limit of 10, if the first
                // integration fills 10 slots, the rest are never queried.
                if (result.size() >= maxEventCount) {
                    break;
                }
                // Running executions are collected only when now lies strictly inside the window,
                // and each request asks only for the slots still free.
                if (fromDate.getMillis() < now.getMillis() && toDate.getMillis() > now.getMillis()) {
                    result.addAll(toDto(integration.collectFromRunningTargetItemExecutions(maxEventCount - result.size()))
                    );
                }
                // Future events start at the later of now and fromDate. The schedule list is
                // rebuilt for each integration, and disabled schedules are dropped.
                if (result.size() < maxEventCount && toDate.getMillis() > now.getMillis()) {
                    List<Schedule> schedules = new ArrayList<>();
                    if (currentTargetItemSchedules != null) {
                        for (ScheduleDto dto : currentTargetItemSchedules) {
                            if (dto.getEnabled()) {
                                Schedule schedule = DtoHelperService.create(dto);
                                // Periodic schedules get a null reference time. Other schedules
                                // get the current time in the schedule's own resolved zone.
                                DateTime referenceTime = schedule.isPeriodic() ?
                                        null : DatetimeUtils.getCurrentDatetimeInTz(schedule.resolveTimezone());
                                schedule.setReferenceTime(referenceTime);
                                schedules.add(schedule);
                            }
                        }
                    }
                    result.addAll(toDto(integration.calculateFromSchedules(
                            currentTargetItemVid, schedules,
                            now.getMillis() > fromDate.getMillis() ? now : fromDate,
                            toDate, maxEventCount - result.size())
                    ));
                }
                // The past part of the window runs from fromDate to the earlier of now and toDate.
                if (result.size() < maxEventCount && fromDate.getMillis() < now.getMillis()) {
                    result.addAll(toDto(integration.collectFromFinishedTargetItemExecutions(
                            fromDate, now.getMillis() < toDate.getMillis() ? now : toDate, maxEventCount - result.size()))
                    );
                }
                // Runs inside the integration loop, so after each integration the whole list is
                // renumbered from 1 and converted to the client zone again.
                for (int i = 0; i < result.size(); i++) {
                    CalendarEventDto dto = result.get(i);
                    dto.setId(i + 1);
                    dto.setStartDate(dto.getStartDate().withZone(clientZone));
                    dto.setEndDate(dto.getEndDate().withZone(clientZone));

                    // Checking both vids for null first means a missing vid is treated as not
                    // matching, and the equals call never sees a null receiver.
                    boolean isCurrentTargetItemEvent = currentTargetItemVid != null
                            && dto.getTargetVid() != null
                            && currentTargetItemVid.equals(dto.getTargetVid());

                    // Untitled events with no target, or with the current item's target, take the
                    // item name. Untitled events for other targets keep a null title.
                    if (dto.getTitle() == null && (dto.getTargetVid() == null || isCurrentTargetItemEvent)) {
                        dto.setTitle(currentTargetItemName);
                    }
                }
                // Ids were assigned before this sort, so after it the ids need not follow start
                // order.
                result.sort(Comparator.comparing(CalendarEventDto::getStartDate));
            }
            return new ListResponse<>(result);
        } catch (Throwable t) {
            throw new CalendarManagementException(t);
        }
    }

    private Collection<? extends CalendarEventDto> toDto(List<CalendarEvent> list) {
        // A null list from an integration becomes empty, so the addAll calls above add nothing.
        if (list == null) {
            return Collections.emptyList();
        }
        List<CalendarEventDto> result = new ArrayList<>(list.size());
        for (CalendarEvent calendarEvent : list) {
            result.add(toDto(calendarEvent));
        }
        return result;
    }

    /**
     * Copies every field as is except the two enums, which DtoHelperService.convertTo maps to the
     * DTO's own enum types. The copied id is later replaced by renumbering.
     */
    private CalendarEventDto toDto(CalendarEvent calendarEvent) {
        return new CalendarEventDto()
                .setId(calendarEvent.getId())
                .setTitle(calendarEvent.getTitle())
                .setStartDate(calendarEvent.getStartDate())
                .setEndDate(calendarEvent.getEndDate())
                .setHasActualEndDate(calendarEvent.getHasActualEndDate())
                .setColorId(DtoHelperService.convertTo(CalendarEventDto.COLOR_ID.class, calendarEvent.getColorId()))
                .setTargetVid(calendarEvent.getTargetVid())
                .setTargetSubVid(calendarEvent.getTargetSubVid())
                .setType(DtoHelperService.convertTo(CalendarEventDto.TYPE.class, calendarEvent.getType()));
    }
}
