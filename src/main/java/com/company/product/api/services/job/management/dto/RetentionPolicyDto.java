/*
 * Holds a savepoint retention setting whose kind is chosen by retentionMode. Every count and
 * copyOneLatestOnly are boxed, so each can be null when a caller leaves it unset. The chained
 * setters return this.
 */
package com.company.product.api.services.job.management.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * How many savepoints a job keeps: a maximum count or counts per period.
 */
@Data
@Accessors(chain = true)
public class RetentionPolicyDto {

    private ApiConstants.SAVEPOINT_RETENTION_MODE retentionMode;
    private Integer maxCount;
    private Integer keepDayCount;
    private Integer keepWeekCount;
    private Integer keepMonthCount;
    private Integer keepYearCount;
    private Integer keepImmutableCount;
    private Boolean copyOneLatestOnly;
}
