/*
 * Result of an alert-rule operation that holds only whether the rules passed, with chained Lombok
 * accessors.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.call;

import com.company.product.services.monitoring.alert.core.call.AlertRulesOperationResponse;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmwareAlertRulesOperationResponse implements AlertRulesOperationResponse {
    private Boolean isPassed;
}
