/*
 * Chained-setter request carrying an HvType and an integer item type for collecting donut chart
 * data.
 */
package com.company.product.services.monitoring.metric.core.call;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CollectDonutChartDataRequest {

    private CommonConstants.HvType hvType;
    private Integer itemType;
}
