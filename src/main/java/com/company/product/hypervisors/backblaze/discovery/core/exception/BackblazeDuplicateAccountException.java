/*
 * A checked exception that carries the discovery item already holding the account, so a handler
 * can name that item. Lombok generates its getter, getExistingDi.
 */
package com.company.product.hypervisors.backblaze.discovery.core.exception;

import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;

import lombok.Getter;

/**
 * Another discovery item already holds the same account; the refresh stops and names it.
 */
@Getter
public class BackblazeDuplicateAccountException extends Exception {

    private final BackblazeDiscoveryItem existingDi;

    public BackblazeDuplicateAccountException(BackblazeDiscoveryItem existingDi) {
        this.existingDi = existingDi;
    }
}
