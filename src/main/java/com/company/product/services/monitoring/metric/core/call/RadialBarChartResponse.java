/*
 * A single chart value with two captions. available is false unless it is set, and value may stay
 * null.
 */
package com.company.product.services.monitoring.metric.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The value of a monitoring radial bar chart and its captions.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RadialBarChartResponse {

    private Double value;

    private String description;

    private String description1;

    private boolean available;
}
