/*
 * Service exception carrying a subscription name, fixed at construction and read back through the
 * Lombok-generated getSubscriptionName.
 */
package com.company.product.hypervisors.azure.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

import lombok.Getter;

public class AzureSubscriptionNotEnabledException extends GenericServiceException {

    @Getter
    private final String subscriptionName;

    public AzureSubscriptionNotEnabledException(String subscriptionName) {
        this.subscriptionName = subscriptionName;
    }
}
