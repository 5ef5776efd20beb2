package com.company.product.api.hypervisors.vmware.monitoring.report.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class MonitoringHostPerformanceSummaryDto {

    private Double cpuUsage;

    private Double memoryUsage;
}
