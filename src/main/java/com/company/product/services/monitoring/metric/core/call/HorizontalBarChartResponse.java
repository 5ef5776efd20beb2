/*
 * Chained-setter response that holds two Long values for a horizontal bar chart.
 */
package com.company.product.services.monitoring.metric.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class HorizontalBarChartResponse {
    private Long value;
    private Long value1;
}
