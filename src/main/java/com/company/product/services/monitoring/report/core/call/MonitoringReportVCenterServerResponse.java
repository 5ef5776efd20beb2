/*
 * Wraps vCenter server report items together with a count, exposed through chained Lombok getters
 * and setters.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringReportVCenterServerDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(fluent = false, chain = true)
public class MonitoringReportVCenterServerResponse {

    private List<MonitoringReportVCenterServerDto> items;
    private int total;

    /**
     * This is the only constructor, so both values must be given; total is stored as passed and
     * not computed from items.size().
     */
    public MonitoringReportVCenterServerResponse(List<MonitoringReportVCenterServerDto> items, int total) {
        this.items = items;
        this.total = total;
    }
}
