/*
 * Carries one report group: its vid, name, hypervisor type and added and updated times, with
 * Lombok getters and chained setters.
 */
package com.company.product.api.services.monitoring.report.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A group of monitoring reports.
 */
@Data
@Accessors(chain = true)
public class MonitoringReportGroupDto {

    private String vid;

    private String name;

    private DateTime added;

    private DateTime updated;

    private ApiConstants.HvType hvType;
}
