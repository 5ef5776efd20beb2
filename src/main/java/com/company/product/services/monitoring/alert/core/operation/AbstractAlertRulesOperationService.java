/*
 * Base class for per-hypervisor rule checks. A subclass implements process, which turns one item's
 * data into a pass or fail result. It uses the two isMatched overloads to test numeric values and
 * state values against an AlertRule, and it can log an item that passed through the monitoring
 * alerter.
 */
package com.company.product.services.monitoring.alert.core.operation;

import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertRule;
import com.company.product.services.monitoring.alert.core.call.AlertRulesOperationRequest;
import com.company.product.services.monitoring.alert.core.call.AlertRulesOperationResponse;
import com.company.product.services.monitoring.alert.core.exception.AlertTemplateServiceException;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Checks the data of monitored items against the rules of alert templates.
 */
public abstract class AbstractAlertRulesOperationService {

    @Autowired
    @Qualifier("AlerterMonitoring")
    protected Alerter alerter;

    public abstract AlertRulesOperationResponse process(AlertRulesOperationRequest request) throws AlertTemplateServiceException;

    /**
     * Compares a measured value with the rule's threshold as the rule's condition says: greater
     * (above, more, higher) or less (below, lower) than it, optionally or equal to it, or equal
     * to it; a "not" condition inverts the result.
     */
    protected boolean isMatched(AlertRule rule, Double value) {
        // A missing value or threshold returns false before the not inversion is applied, so even
        // a not condition does not match it.
        if (value == null || rule.getConditionVal() == null) {
            return false;
        }
        // A threshold that is not a number throws NumberFormatException to the caller; surrounding
        // spaces are allowed.
        double threshold = Double.parseDouble(rule.getConditionVal().trim());
        int comparison = Double.compare(value, threshold);
        // A null condition becomes the text "NULL", which contains no keyword, so it falls through
        // to equality. Example: condition GREATER_OR_EQUAL, value 5.0 and threshold "5" give
        // comparison 0, and EQUAL makes it match. For NOT_EQUAL with 3.0 and "5", equality fails
        // and the result is inverted to true.
        String condition = String.valueOf(rule.getCondition()).toUpperCase();
        boolean matched;
        if (condition.contains("GREATER") || condition.contains("ABOVE") || condition.contains("MORE") || condition.contains("HIGHER")) {
            matched = comparison > 0 || (condition.contains("EQUAL") && comparison == 0);
        } else if (condition.contains("LESS") || condition.contains("BELOW") || condition.contains("LOWER")) {
            matched = comparison < 0 || (condition.contains("EQUAL") && comparison == 0);
        } else {
            matched = comparison == 0;
        }
        return condition.contains("NOT") ? !matched : matched;
    }

    /**
     * Compares a state with the rule's expected state, case ignored; a "not" condition inverts
     * the result.
     */
    protected boolean isMatched(AlertRule rule, String value) {
        // Unlike the numeric overload, a null value or a null expected state gives false before
        // inversion, so a not condition matches it.
        boolean matched = value != null && rule.getConditionVal() != null && rule.getConditionVal().trim().equalsIgnoreCase(value.trim());
        String condition = String.valueOf(rule.getCondition()).toUpperCase();
        return condition.contains("NOT") ? !matched : matched;
    }

    protected void logAlertObjectPassedRules(AlertRulesOperationRequest request) {
        alerter.l7info("monitoring.service.alert.rules.passed", request.toString());
    }
}
