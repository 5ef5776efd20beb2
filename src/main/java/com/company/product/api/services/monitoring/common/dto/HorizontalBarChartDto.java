/*
 * Like DonutChartDto with one value fewer; both Longs are null until set.
 */
package com.company.product.api.services.monitoring.common.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The two values of a horizontal bar chart.
 */
@Data
@Accessors(chain = true)
public class HorizontalBarChartDto {

    private Long value;

    private Long value1;
}
