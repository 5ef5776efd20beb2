/*
 * Carries a request to delete a report group, identified by vid together with its hypervisor type.
 */
package com.company.product.api.services.monitoring.report.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Deletes a report group, and its reports when asked.
 */
@Data
@Accessors(chain = true)
public class MonitoringReportDeleteGroupDto {

    private String vid;

    /**
     * Boxed Boolean, so it can arrive null as well as true or false.
     */
    private Boolean isDeleteReport;

    private ApiConstants.HvType hvType;
}
