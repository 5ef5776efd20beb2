/*
 * Carries the settings block that a report's output shows: type and its title, description, source
 * names, added time and date range, each alongside its formatted text.
 */
package com.company.product.api.services.monitoring.report.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Settings of a report as its output shows them.
 */
@Data
@Accessors(chain = true)
public class MonitoringReportSettingDto {

    private ApiConstants.MONITORING_REPORT_TYPE type;

    private String typeTitle;

    private String description;

    private List<String> sourceNames;

    /**
     * Raw time; addedTimestamp holds the same moment as client-zone text.
     */
    private DateTime added;

    /**
     * The added time, formatted in the client's zone.
     */
    private String addedTimestamp;

    /**
     * Chosen date type; fromDate and toDate give the range and reportTimeFormat its text.
     */
    private ApiConstants.MONITORING_REPORT_DATE_TYPE dateType;

    private DateTime fromDate;

    private DateTime toDate;

    /**
     * The date range as a text.
     */
    private String reportTimeFormat;
}
