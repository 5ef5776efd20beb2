/*
 * Three nullable Longs, so a missing part of the chart reads as null, not 0.
 */
package com.company.product.api.services.monitoring.common.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The three values of a donut chart.
 */
@Data
@Accessors(chain = true)
public class DonutChartDto {

    private Long value;

    private Long value1;

    private Long value2;
}
