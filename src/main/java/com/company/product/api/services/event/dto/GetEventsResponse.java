/*
 * Has the same shape as EventListDto but is fixed to EventDto items: a page, the total number of
 * matches and the server's time. The all-args constructor takes them in that field order.
 */
package com.company.product.api.services.event.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A page of events, the number of all events that match and the server's time.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class GetEventsResponse {

    private List<EventDto> items;
    private long total;
    private DateTime serverTime;
}
