/*
 * The request shared by getRadialBarChartData and by the line chart calls of both
 * MonitoringManagement and MonitoringReportManagement.
 */
package com.company.product.api.services.monitoring.metric.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Asks for the chart data of one counter of an object, for a date filter or between two dates.
 */
@Data
@Accessors(chain = true)
public class CollectChartDataRequestDto {

    private String vid;

    /**
     * Name of the counter type.
     */
    private String counterType;

    /**
     * Name of the date filter.
     */
    private String filter;

    private ApiConstants.HvType hvType;

    /**
     * The explicit range sits beside the named filter; all are plain fields, and this class
     * requires none of them.
     */
    private DateTime fromDate;

    private DateTime toDate;
}
