/*
 * A checked exception that extends Exception directly, not GenericServiceException. It holds the
 * already existing item, so the caller can say which item owns the account.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;

import lombok.Getter;

/**
 * Another discovery item already holds the same account; the refresh stops and names it.
 */
@Getter
public class AwsDuplicateAccountException extends Exception {

    private final AwsDiscoveryItem existingDi;

    public AwsDuplicateAccountException(AwsDiscoveryItem existingDi) {
        this.existingDi = existingDi;
    }
}
