/*
 * A checked exception that carries the conflicting item. It has no message or cause, so handlers
 * read the item through Lombok's getExistingDi.
 */
package com.company.product.hypervisors.azure.discovery.core.exception;

import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;

import lombok.Getter;

/**
 * Another discovery item already holds the same account; the refresh stops and names it.
 */
@Getter
public class AzureDuplicateAccountException extends Exception {

    private final AzureDiscoveryItem existingDi;

    public AzureDuplicateAccountException(AzureDiscoveryItem existingDi) {
        this.existingDi = existingDi;
    }
}
