/*
 * Fixed at construction, with the same success flag and Throwable as the other management
 * responses.
 */
package com.company.product.api.plugin.plugins.vmware.management.call;

import lombok.Getter;
import lombok.ToString;

/**
 * Outcome of a DestroyVmRequest.
 */
@Getter
@ToString
public class DestroyVmResponse {

    private boolean success;
    private Throwable exception;

    public DestroyVmResponse(boolean success, Throwable exception) {
        this.success = success;
        this.exception = exception;
    }
}
