package com.company.product.services.monitoring.alert.core.call;

/**
 * Whether a monitored item met the rules of an alert template.
 */
public interface AlertRulesOperationResponse {

    /**
     * Whether the item met every rule, so the alert is raised.
     */
    Boolean getIsPassed();
}
