/*
 * The argument of the donut and horizontal bar infrastructure calls; itemType is a nullable
 * Integer code, null until set.
 */
package com.company.product.api.services.monitoring.metric.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Asks for an infrastructure chart of one item type.
 */
@Data
@Accessors(chain = true)
public class InfrastructureChartRequestDto {

    private ApiConstants.HvType hvType;

    private Integer itemType;
}
