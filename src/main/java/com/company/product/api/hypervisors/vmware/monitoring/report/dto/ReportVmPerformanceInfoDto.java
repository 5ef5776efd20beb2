/*
 * Bundles a VM performance report's header, summary and settings with three charts held as
 * Strings, for CPU, memory and disk usage in percent.
 */
package com.company.product.api.hypervisors.vmware.monitoring.report.dto;

import com.company.product.services.reporting.core.dto.HeaderInfoDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportSettingDto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ReportVmPerformanceInfoDto {

    private HeaderInfoDto headerInfo;

    private MonitoringVmPerformanceSummaryDto summaryDto;

    private MonitoringReportSettingDto settingDto;

    private String cpuUsagePercentChart;

    private String memoryUsagePercentChart;

    private String diskUsagePercentChart;
}
