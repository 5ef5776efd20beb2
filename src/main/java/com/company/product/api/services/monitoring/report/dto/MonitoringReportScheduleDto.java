/*
 * Carries a report's send schedule: whether it is on, its type and repeat, its time window and its
 * time zone.
 */
package com.company.product.api.services.monitoring.report.dto;

import com.company.product.api.constants.ApiConstants;

import java.sql.Time;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * When a report is sent.
 */
@Data
@Accessors(chain = true)
public class MonitoringReportScheduleDto {

    private Boolean enabled;

    private ApiConstants.ScheduleType type;

    private Integer every;

    /**
     * java.sql.Time holds only a time of day, so start and end carry no date.
     */
    private Time startTime;

    private Time endTime;

    private String timezone;

    private Integer timezoneOffsetMs;

    private Integer on;
}
