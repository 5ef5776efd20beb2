/*
 * Lombok generates the accessors, and chained setters return this, so a response can be built as
 * new AgendaActivityStatisticResponse().setList(items).setHasCalendarEvents(true).
 */
package com.company.product.api.services.overview.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Agenda entries in a date range, and whether there are calendar events at all.
 */
@Data
@Accessors(chain = true)
public class AgendaActivityStatisticResponse {

    private List<CalendarActivityDto> list;

    private boolean hasCalendarEvents;
}
