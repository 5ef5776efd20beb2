/*
 * Combines a data filter with a target given by type, ids or vid. Four boolean flags choose a
 * filtered search, a total count, an alarm snapshot count or an event count, and each reads false
 * unless set.
 */
package com.company.product.api.services.event.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.ui.api.filter.DataFilter;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Asks for events by filter, or for the alarm counts or the number of events of a target.
 */
@Data
@Accessors(chain = true)
public class GetEventsRequest {

    private DataFilter filter;
    private ApiConstants.TYPE type;
    private Long[] targetIds;
    private String targetVid;
    private boolean searchByFilter;
    private boolean loadTotalCount;
    private boolean countAlarmSnapshot;
    private boolean countNumberEvents;
}
