/*
 * Wraps datastore report items together with a count, exposed through chained Lombok accessors.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.api.services.monitoring.report.dto.MonitoringReportDatastoreDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(fluent = false, chain = true)
public class MonitoringReportDatastoreResponse {
    private List<MonitoringReportDatastoreDto> items;
    private int total;

    /**
     * This is the only constructor, so both values must be supplied; total is stored as passed and
     * never checked against items.size().
     */
    public MonitoringReportDatastoreResponse(List<MonitoringReportDatastoreDto> items, int total) {
        this.items = items;
        this.total = total;
    }
}
