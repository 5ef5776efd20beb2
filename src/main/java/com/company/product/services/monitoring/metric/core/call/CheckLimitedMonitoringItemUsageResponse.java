/*
 * Result of the limit check: the limits flag and the number of workloads and sockets above their
 * limits. Each count is 0 until it is set.
 */
package com.company.product.services.monitoring.metric.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Whether the monitored items fit the monitoring limits, and by how many units they exceed them.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CheckLimitedMonitoringItemUsageResponse {

    private boolean limits;
    private int totalWorkLoadExceed;
    private int totalSocketExceed;
}
