/*
 * Wraps per-day DailyJobSpeedStatisticDto entries. hasSpeedData is a boxed Boolean, so unlike the
 * flags of the other responses it can be null.
 */
package com.company.product.api.services.overview.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Job speeds per day, and whether there is any speed data.
 */
@Data
@Accessors(chain = true)
public class JobSpeedStatisticResponse {

    private List<DailyJobSpeedStatisticDto> children;

    private Boolean hasSpeedData;
}
