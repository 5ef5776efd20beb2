/*
 * Moves one monitoring report between layers: its identity, type and hypervisor kind, mail
 * settings, group, date range, selected containers and objects, excluded vids and send schedule.
 * Lombok makes every field readable and settable, and setters return the object for chaining.
 */
package com.company.product.api.services.monitoring.report.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A monitoring report: what it covers, its date range, its group and its schedule.
 */
@Data
@Accessors(chain = true)
public class MonitoringReportDto {

    private String vid;

    private String name;

    private String description;

    private ApiConstants.HvType hvType;

    private ApiConstants.MONITORING_REPORT_TYPE type;

    private String emailAddress;

    private Boolean isSentMail;

    private Long groupId;

    private String groupName;

    private ApiConstants.MONITORING_REPORT_DATE_TYPE dateType;

    private DateTime fromDate;

    private DateTime toDate;

    private DateTime added;

    private DateTime updated;

    private MonitoringReportContainerDto[] containers;

    private MonitoringReportObjectDto[] objects;

    /**
     * An array, so null and empty are distinct values that callers must both handle.
     */
    private String[] excludedVid;

    private MonitoringReportScheduleDto schedule;
}
