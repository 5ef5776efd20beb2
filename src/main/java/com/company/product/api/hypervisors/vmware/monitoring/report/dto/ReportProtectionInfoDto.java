/*
 * Bundles a protection report's header, summary and settings with its host allocation rows. These
 * rows are the same type the infrastructure overview report uses.
 */
package com.company.product.api.hypervisors.vmware.monitoring.report.dto;

import com.company.product.services.reporting.core.dto.HeaderInfoDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportSettingDto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ReportProtectionInfoDto {

    private HeaderInfoDto headerInfo;

    private MonitoringProtectionReportSummaryDto summaryDto;

    private MonitoringReportSettingDto settingDto;

    private List<MonitoringReportHostAllocationDto> hostAllocationDtos;
}
