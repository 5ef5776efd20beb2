/*
 * Like AlertContainerDto, but keyed by the string vid and reportVid instead of Long ids, with a
 * Joda DateTime added; every field is null until set.
 */
package com.company.product.api.services.monitoring.report.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A container that a report covers.
 */
@Data
@Accessors(chain = true)
public class MonitoringReportContainerDto {

    private String vid;

    private String reportVid;

    private String sourceVid;

    private Integer position;

    private Boolean isMonitored;

    private DateTime added;
}
