/*
 * Carries source vids and a hypervisor type; the chained Lombok setter stores the array by
 * reference, without copying it.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(fluent = false, chain = true)
public class MonitoringCheckExistedReportRequest {
    private String[] sourceVids;
    private CommonConstants.HvType hvType;
}
