/*
 * Carries a rename request: the report's vid, its new name and the hypervisor type.
 */
package com.company.product.api.services.monitoring.report.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Renames a report.
 */
@Data
@Accessors(chain = true)
public class MonitoringReportRenameRequestDto {

    private String vid;

    private String name;

    private ApiConstants.HvType hvType;
}
