package com.company.product.services.monitoring.alert.core.call;

/**
 * The data of one monitored item to check against the rules of an alert template; each
 * hypervisor type carries its own.
 */
public interface AlertRulesOperationRequest {
}
