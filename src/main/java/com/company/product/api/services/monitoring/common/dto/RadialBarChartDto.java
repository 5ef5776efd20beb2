/*
 * Holds a nullable Double value with two description strings; available is primitive and reads
 * false until set.
 */
package com.company.product.api.services.monitoring.common.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The value of a radial bar chart with its descriptions.
 */
@Data
@Accessors(chain = true)
public class RadialBarChartDto {

    private Double value;

    private String description;

    private String description1;

    private boolean available;
}
