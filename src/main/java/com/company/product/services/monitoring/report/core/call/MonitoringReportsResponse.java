/*
 * Wraps monitoring report items with a count, exposed through chained Lombok getters and setters.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.api.services.monitoring.report.dto.MonitoringReportDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(fluent = false, chain = true)
public class MonitoringReportsResponse {

    private List<MonitoringReportDto> items;
    private int total;

    /**
     * This is the sole constructor and it requires both values; total is stored independently of
     * items.size().
     */
    public MonitoringReportsResponse(List<MonitoringReportDto> items, int total) {
        this.items = items;
        this.total = total;
    }

}
