/*
 * A mutable list row: @Data gives equality over all fields, and chained setters return this.
 */
package com.company.product.api.services.activity.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * One activity in the activity list.
 */
@Data
@Accessors(chain = true)
public class ActivityListItemDto {

    private Long id;
    private String name;
    private ApiConstants.ACTIVITY_TYPE type;
    /**
     * Typed as Object, so any value fits; a reader has to cast it before use.
     */
    private Object specificActivityRunType;
    private String specificUuid;
    private ApiConstants.ACTIVITY_STATUS status;
    private DateTime startDate;
    private String specificType;
    private Integer progress;
    private Long processedItem;
}
