/*
 * Carries a hypervisor type, a vid and an isDeleteReport flag through chained Lombok accessors.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(fluent = false, chain = true)
public class MonitoringReportDeleteGroupRequest {
    private CommonConstants.HvType hvType;
    private String vid;
    /**
     * As a Boolean wrapper it may be null, and Lombok names its accessors getIsDeleteReport and
     * setIsDeleteReport.
     */
    private Boolean isDeleteReport;
}
