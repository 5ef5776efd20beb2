/*
 * Signals missing key permissions with neither a message nor a cause; the constructor only calls
 * the parent's no-argument one.
 */
package com.company.product.hypervisors.backblaze.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * The Backblaze key lacks a permission the discovery needs.
 */
public class BackblazeInsufficientPermissionsException extends GenericServiceException {

    public BackblazeInsufficientPermissionsException() {
        super();
    }
}
