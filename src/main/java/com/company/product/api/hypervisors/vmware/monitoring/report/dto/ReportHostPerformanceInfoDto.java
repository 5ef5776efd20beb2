/*
 * Bundles a host performance report's header, summary and settings with two charts held as
 * Strings, one for CPU usage in GHz and one in percent.
 */
package com.company.product.api.hypervisors.vmware.monitoring.report.dto;

import com.company.product.services.reporting.core.dto.HeaderInfoDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportSettingDto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ReportHostPerformanceInfoDto {

    private HeaderInfoDto headerInfo;

    private MonitoringHostPerformanceSummaryDto summaryDto;

    private MonitoringReportSettingDto settingDto;

    private String cpuUsageGhzChart;

    private String cpuUsagePercentChart;
}
