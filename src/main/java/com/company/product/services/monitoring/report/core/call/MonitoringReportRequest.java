/*
 * Query bean holding a DataFilter, a hypervisor type, a report vid and two flags, with chained
 * Lombok setters.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.ui.api.filter.DataFilter;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(fluent = false, chain = true)
public class MonitoringReportRequest {
    private DataFilter filter;
    private boolean loadTotalCount;
    /**
     * Being a primitive boolean whose name starts with is, Lombok exposes it as isSearchByFilter()
     * and setSearchByFilter().
     */
    private boolean isSearchByFilter;

    private CommonConstants.HvType hvType;
    private String reportVid;
}
