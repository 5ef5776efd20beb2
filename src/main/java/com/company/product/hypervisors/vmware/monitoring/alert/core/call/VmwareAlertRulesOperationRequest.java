/*
 * Carries the inputs of one VMware alert-rule evaluation: the alert id, the source vid, the rules
 * to check, a string data mapping and the collection time. Lombok generates chained getters and
 * setters for all of them.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.call;

import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertRule;
import com.company.product.services.monitoring.alert.core.call.AlertRulesOperationRequest;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class VmwareAlertRulesOperationRequest implements AlertRulesOperationRequest {
    private Long alertId;
    private String sourceVid;

    private List<AlertRule> rules;

    private Map<String, String> dataMapping;
    private DateTime collectedDate;

    @Override
    public String toString() {
        // Prints alertId under the label alertTemplateVid with an ALERT_TEMPLATE- prefix, and
        // prints dataMapping as null when it is unset.
        return "VmwareAlertRulesOperationRequest{\n" +
                " alertTemplateVid=ALERT_TEMPLATE-" + alertId + ",\n" +
                " sourceVid='" + sourceVid + '\'' + ",\n" +
                " rules='" + rules.toString() + '\'' + ",\n" +
                " dataMapping=" + (dataMapping != null ? dataMapping.toString() : "null")+ ",\n" +
                " collectedDate=" + collectedDate + '}';
    }
}
