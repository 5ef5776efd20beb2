/*
 * Wraps a single count; the boxed Integer may be null, and the all-args constructor takes only
 * that count.
 */
package com.company.product.api.services.event.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The number of events that match a filter.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class GetEventsCountResponse {

    private Integer count;
}
