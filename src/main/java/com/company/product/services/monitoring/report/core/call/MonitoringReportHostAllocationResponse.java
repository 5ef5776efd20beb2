/*
 * Wraps host allocation report items together with a count, exposed through chained Lombok getters
 * and setters.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringReportHostAllocationDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(fluent = false, chain = true)
public class MonitoringReportHostAllocationResponse {

    private List<MonitoringReportHostAllocationDto> items;
    private int total;

    /**
     * This is the only constructor, so both values are required; total is kept as given and is not
     * derived from items.size().
     */
    public MonitoringReportHostAllocationResponse(List<MonitoringReportHostAllocationDto> items, int total) {
        this.items = items;
        this.total = total;
    }
}
