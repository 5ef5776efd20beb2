/*
 * Summary of a VM performance report, with CPU, memory and disk usage as nullable Doubles. equals
 * and hashCode also call the parent summary's versions.
 */
package com.company.product.api.hypervisors.vmware.monitoring.report.dto;

import com.company.product.api.services.monitoring.report.dto.MonitoringReportSummaryDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class MonitoringVmPerformanceSummaryDto extends MonitoringReportSummaryDto {

    private Double cpuUsage;

    private Double memoryUsage;

    private Double diskUsage;
}
