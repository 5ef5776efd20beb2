/*
 * Checked exception that carries the item already holding the account, exposed through a Lombok
 * getter so the handler can name it; no message is set, so getMessage returns null.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.exception;

import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;

import lombok.Getter;

/**
 * Another discovery item already holds the same account; the refresh stops and names it.
 */
@Getter
public class S3CompatibleDuplicateAccountException extends Exception {

    private final S3CompatibleDiscoveryItem existingDi;

    public S3CompatibleDuplicateAccountException(S3CompatibleDiscoveryItem existingDi) {
        this.existingDi = existingDi;
    }
}
