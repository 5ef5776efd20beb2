/*
 * Carries a vid, name and hypervisor type for saving a report group, extending
 * AsyncSupportedRequest; Lombok adds accessors only for these three fields.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(fluent = false, chain = true)
public class SaveMonitoringReportGroupRequest extends AsyncSupportedRequest {
    private String vid;
    private String name;
    private CommonConstants.HvType hvType;
}
