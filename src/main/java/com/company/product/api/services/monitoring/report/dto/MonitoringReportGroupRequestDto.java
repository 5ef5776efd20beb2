/*
 * Carries the vid of a report and the vid of the target group, with the hypervisor type, for
 * moving the report.
 */
package com.company.product.api.services.monitoring.report.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Moves a report into a group.
 */
@Data
@Accessors(chain = true)
public class MonitoringReportGroupRequestDto {

    private String vid;

    private String groupVid;

    private ApiConstants.HvType hvType;
}
