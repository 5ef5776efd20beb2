/*
 * Evaluates a virtual machine's alert rules against the metric strings in the request's data
 * mapping and reports whether every rule matches. Each value is looked up by counter type name and
 * parsed to a number, except VM state. Certain counters are rescaled, and each is passed to the
 * inherited isMatched. The results are ANDed, and a pass is logged through
 * logAlertObjectPassedRules. Errors, including bad values and counter types without a case, come
 * back as AlertTemplateServiceException.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.operation;

import com.company.product.hypervisors.vmware.monitoring.alert.core.call.VmwareAlertRulesOperationRequest;
import com.company.product.hypervisors.vmware.monitoring.alert.core.call.VmwareAlertRulesOperationResponse;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertRule;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.monitoring.alert.core.call.AlertRulesOperationRequest;
import com.company.product.services.monitoring.alert.core.call.AlertRulesOperationResponse;
import com.company.product.services.monitoring.alert.core.exception.AlertTemplateServiceException;
import com.company.product.services.monitoring.alert.core.operation.AbstractAlertRulesOperationService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class VmwareVmAlertRulesOperationService extends AbstractAlertRulesOperationService {



    @Override
    public AlertRulesOperationResponse process(final AlertRulesOperationRequest request) throws AlertTemplateServiceException {
        try {

            List<Boolean> results = new ArrayList<>();
            Boolean isPassed = null;
            VmwareAlertRulesOperationRequest vRequest = (VmwareAlertRulesOperationRequest) request;

            for (AlertRule rule : vRequest.getRules()) {
                // The mapping is keyed by the counter type's enum name, and a missing key yields
                // null.
                String sValue = vRequest.getDataMapping().get(rule.getCounterType().name());
                Double dValue = null;

                // VM state is matched as text and skips parsing.
                if (!VmwareMntConstants.METRIC.VM_STATE.equals(rule.getCounterType())) {
                    if (VmwareMntConstants.METRIC.VM_DATASTORE_READ_RATE.equals(rule.getCounterType()) || VmwareMntConstants.METRIC.VM_DATASTORE_WRITE_RATE.equals(rule.getCounterType())
                            ){
                        // comma-separated values: take the average
                        dValue = 0.0;
                        // For example, "10,20" gives 30 / 2 = 15, and a null value gives 0.0.
                        String[] sValues = sValue != null ? sValue.split(",") : new String[0];
                        for (String sVal : sValues) {
                            dValue = dValue + Double.parseDouble(sVal);
                        }
                        dValue = sValues.length > 0 ? dValue/sValues.length : 0.0;
                    } else {
                        // Other counters need a single number; a null or comma-separated value
                        // fails to parse and is wrapped.
                        dValue = Double.parseDouble(sValue);
                    }
                }


                switch (rule.getCounterType()) {
                    case VM_AVERAGE_MEMORY_USAGE:
                    case VM_AVERAGE_CPU_USAGE:
                        // For example, 8000 becomes 80 before matching.
                        dValue = dValue/100;
                        results.add(this.isMatched(rule, dValue));
                        break;

                    case VM_LATEST_SNAPSHOT_SIZE:
                        // For example, 2048 becomes 2.
                        dValue = dValue / 1024;
                        results.add(this.isMatched(rule, dValue));
                        break;

                    case VM_AVERAGE_MEMORY_BALLOON:
                    case VM_AVERAGE_MEMORY_SWAPPED:
                    case VM_NUMBER_OF_SNAPSHOT:
                    case VM_GUEST_DISK_FREE_SPACE:
                    case VM_LATEST_SNAPSHOT_AGE:
                    case VM_DATASTORE_READ_RATE:
                    case VM_DATASTORE_WRITE_RATE:
                    case VM_NETWORK_TRANSMIT_RATE:
                        results.add(this.isMatched(rule, dValue));
                        break;

                    case VM_AVERAGE_CPU_READY:
                        if (AlertRule.METRIC_UNIT.PERCENT.equals(rule.getMetricUnit())){
                            // Only for rules expressed in percent; for example, 400 becomes 400 /
                            // 20000 * 100 = 2.
                            dValue = dValue / 20000 * 100;
                        }
                        results.add(this.isMatched(rule, dValue));
                        break;

                    case VM_STATE:
                        // An INACCESSIBLE state is matched as NOT_RESPONDING, so a rule on
                        // NOT_RESPONDING also matches inaccessible machines. The value must be
                        // present, since equals is called on it.
                        results.add(this.isMatched(rule, (sValue.equals(AlertRule.METRIC_UNIT.INACCESSIBLE.toString())?AlertRule.METRIC_UNIT.NOT_RESPONDING.toString():sValue)));
                        break;

                    default:
                        // Counter types without a case are rejected even after their value parsed
                        // successfully.
                        throw new FeatureNotSupportedException("Feature not supported");
                }
            }

            for (Boolean result : results) {
                // The first result seeds isPassed and later ones are ANDed, so a single false
                // fails the whole rule set.
                isPassed = isPassed == null ? result :  isPassed && result;
            }

            if (isPassed){
                this.logAlertObjectPassedRules(vRequest);
            }

            return new VmwareAlertRulesOperationResponse()
                    .setIsPassed(isPassed);

        } catch (Throwable t) {
            // Any Throwable, including cast and parse errors, reaches callers as this one
            // exception type.
            throw new AlertTemplateServiceException(t);
        }
    }

}
