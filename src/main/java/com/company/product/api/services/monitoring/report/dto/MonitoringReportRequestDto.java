/*
 * Carries the paging, filter and sort of a report list request, or of the rows of one report when
 * reportVid is set.
 */
package com.company.product.api.services.monitoring.report.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.ui.api.filter.DataFilter;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Page, filter and sort of a list of reports, or of the rows of one report.
 */
@Data
@Accessors(chain = true)
public class MonitoringReportRequestDto {

    private DataFilter filter;

    /**
     * Primitive boolean, so a request that never sets it sends false.
     */
    private boolean loadTotalCount;

    private boolean searchByFilter;

    private ApiConstants.HvType hvType;

    private String reportVid;
}
