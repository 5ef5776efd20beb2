package com.company.product.api.hypervisors.vmware.monitoring.report.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class MonitoringVmPerformanceSummaryDto {

    private Double cpuUsage;

    private Double memoryUsage;

    private Double diskUsage;
}
