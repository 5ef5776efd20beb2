/*
 * Three lists in which index i of values and of value1s belongs to the time at index i of
 * dateTimes; notEnoughData starts false.
 */
package com.company.product.api.services.monitoring.common.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The series of a line chart: two value series over the same times.
 */
@Data
@Accessors(chain = true)
public class MonitoringLineChartDto {

    private List<Double> values;

    private List<Double> value1s;

    private List<DateTime> dateTimes;

    private boolean notEnoughData;
}
