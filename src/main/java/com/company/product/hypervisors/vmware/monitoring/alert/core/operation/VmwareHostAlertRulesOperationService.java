/*
 * Evaluates a host's alert rules against the metric strings in the request's data mapping and
 * reports whether all of them match. Each rule's value is looked up by its counter type name and
 * turned into a number, except host state, which stays a string. Some counters are rescaled, and
 * each is checked with the inherited isMatched. The results are combined with AND, and a pass is
 * logged through logAlertObjectPassedRules. Any failure, such as an unparseable value or an
 * unsupported counter type, comes back as AlertTemplateServiceException.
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
public class VmwareHostAlertRulesOperationService extends AbstractAlertRulesOperationService {

    @Override
    public AlertRulesOperationResponse process(final AlertRulesOperationRequest request) throws AlertTemplateServiceException {
        try {

            List<Boolean> results = new ArrayList<>();
            Boolean isPassed = null;
            // The request must be the VMware subtype; any other type fails the cast and is wrapped
            // like other errors.
            VmwareAlertRulesOperationRequest vRequest = (VmwareAlertRulesOperationRequest) request;

            for (AlertRule rule : vRequest.getRules()) {
                // The mapping is keyed by the counter type's enum name, and a missing key yields
                // null.
                String sValue = vRequest.getDataMapping().get(rule.getCounterType().name());
                Double dValue = null;

                // Host state is compared as text, so it is never parsed.
                if (!VmwareMntConstants.METRIC.HOST_STATE.equals(rule.getCounterType())) {
                    if (VmwareMntConstants.METRIC.HOST_DATASTORE_MAXIMUM_READ_LATENCY.equals(rule.getCounterType()) || VmwareMntConstants.METRIC.HOST_DATASTORE_MAXIMUM_WRITE_LATENCY.equals(rule.getCounterType())) {
                        // comma-separated values: take the maximum
                        dValue = 0.0;
                        // Because the value starts at 0.0, an absent value gives 0.0. For example,
                        // "3,7,5" gives 7.
                        String[] sValues = sValue != null ? sValue.split(",") : new String[0];
                        for (String sVal : sValues) {
                            Double tempValue = Double.parseDouble(sVal);
                            if (dValue < tempValue) {
                                dValue = tempValue;
                            }
                        }
                    } else if(VmwareMntConstants.METRIC.HOST_DATASTORE_READ_RATE.equals(rule.getCounterType()) || VmwareMntConstants.METRIC.HOST_DATASTORE_WRITE_RATE.equals(rule.getCounterType())
                    ){
                        // comma-separated values: take the average
                        dValue = 0.0;
                        // For example, "2,4,9" gives 15 / 3 = 5, and a null value gives 0.0
                        // without dividing.
                        String[] sValues = sValue != null ? sValue.split(",") : new String[0];
                        for (String sVal : sValues) {
                            dValue = dValue + Double.parseDouble(sVal);
                        }
                        dValue = sValues.length > 0 ? dValue/sValues.length : 0.0;
                    } else {
                        // Single-valued counters must hold exactly one parseable number; null or
                        // "1,2" throws and is wrapped.
                        dValue = Double.parseDouble(sValue);
                    }
                }

                switch (rule.getCounterType()) {
                    case HOST_AVERAGE_MEMORY_USAGE:
                    case HOST_AVERAGE_CPU_USAGE:
                        // For example, a mapped value of 4550 becomes 45.5 before matching.
                        dValue = dValue/100;
                        results.add(this.isMatched(rule, dValue));
                        break;

                    case HOST_AVERAGE_MEMORY_BALLOON:
                    case HOST_AVERAGE_MEMORY_SWAP_USED:
                    case HOST_DATASTORE_MAXIMUM_READ_LATENCY:
                    case HOST_DATASTORE_MAXIMUM_WRITE_LATENCY:
                    case HOST_DATASTORE_READ_RATE:
                    case HOST_DATASTORE_WRITE_RATE:
                    case HOST_NETWORK_TRANSMIT_RATE:
                    case HOST_DATASTORE_AVERAGE_HIGHEST_LATENCY:
                        results.add(this.isMatched(rule, dValue));
                        break;

                    case HOST_AVERAGE_CPU_READY:
                        if (AlertRule.METRIC_UNIT.PERCENT.equals(rule.getMetricUnit())){
                            // Converted only when the rule is expressed in percent; for example,
                            // 1000 becomes 1000 / 20000 * 100 = 5.
                            dValue = dValue / 20000 * 100;
                        }
                        results.add(this.isMatched(rule, dValue));
                        break;

                    case HOST_STATE:
                        results.add(this.isMatched(rule, sValue));
                        break;

                    default:
                        // Counter types without a case here are rejected even after their value
                        // parsed successfully.
                        throw new FeatureNotSupportedException("Feature not supported");
                }
            }


            for (Boolean result : results) {
                // The first result seeds isPassed and each later one is ANDed in, so true, true,
                // false gives false.
                isPassed = isPassed == null ? result :  isPassed && result;
            }

            if (isPassed){
                this.logAlertObjectPassedRules(vRequest);
            }

            return new VmwareAlertRulesOperationResponse()
                    .setIsPassed(isPassed);

        } catch (Throwable t) {
            // Every Throwable, including the cast and parse errors above, reaches callers as this
            // one exception type.
            throw new AlertTemplateServiceException(t);
        }
    }

}
