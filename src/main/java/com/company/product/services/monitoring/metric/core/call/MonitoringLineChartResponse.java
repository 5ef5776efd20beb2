/*
 * Point lists of a line chart. The lists start empty rather than null, so a response with nothing
 * collected can be read without null checks.
 */
package com.company.product.services.monitoring.metric.core.call;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The points of a monitoring line chart.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringLineChartResponse {

    /**
     * One value per point in time; empty when nothing was collected in the range.
     */
    private List<Double> values = new ArrayList<>();

    /**
     * A second series, when the counter has one.
     */
    private List<Double> value1s = new ArrayList<>();

    /**
     * Starts empty like the value lists; a setter replaces the list instead of adding to it.
     */
    private List<DateTime> dateTimes = new ArrayList<>();

    /**
     * Data exists for the range but too little to draw at the granularity asked for.
     */
    private boolean notEnoughData;
}
