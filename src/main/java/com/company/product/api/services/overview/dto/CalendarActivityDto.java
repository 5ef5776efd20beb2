/*
 * Chained-setter Lombok bean for one agenda entry.
 */
package com.company.product.api.services.overview.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * An agenda entry: a running activity or a calendar event.
 */
@Data
@Accessors(chain = true)
public class CalendarActivityDto {

    private long id;

    private String title;

    private DateTime startDate;

    private DateTime endDate;

    /**
     * hasActualEndDate and running are boxed Booleans, so they may be null; unboxing a null
     * throws.
     */
    private Boolean hasActualEndDate;

    private Boolean running;
}
