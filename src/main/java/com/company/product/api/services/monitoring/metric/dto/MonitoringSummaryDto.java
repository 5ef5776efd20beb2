package com.company.product.api.services.monitoring.metric.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Summary of the monitoring of one hypervisor type, as the monitoring service reports it.
 */
@Data
@Accessors(chain = true)
public class MonitoringSummaryDto {
}
