/*
 * Selects alarms by target type and either ids or a vid, with an optional severity and search
 * phrase. start and pageSize are primitive ints, so they read zero when unset, and the boolean
 * flags read false.
 */
package com.company.product.api.services.event.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Asks for a page of the alarms of a target, or for a summary per target.
 */
@Data
@Accessors(chain = true)
public class GetAlarmSnapshotRequest {

    private ApiConstants.TYPE type;
    private Long[] targetIds;
    private String targetVid;
    private ApiConstants.EVENT_SEVERITY severity;
    private String searchPhrase;
    private int start;
    private int pageSize;
    private boolean includeDismissedItems;
    private boolean summaryMode;
}
