/*
 * Carries a hypervisor type, a vid and a target groupVid, and each Lombok setter returns this for
 * chaining.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(fluent = false, chain = true)
public class MonitoringReportMoveToGroupRequest {
    private CommonConstants.HvType hvType;
    private String vid;
    private String groupVid;
}
