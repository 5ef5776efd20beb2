/*
 * Both values are set only in the constructor and exposed by getters, so a response cannot change
 * after it is built.
 */
package com.company.product.api.plugin.plugins.vmware.management.call;

import lombok.Getter;
import lombok.ToString;

/**
 * Outcome of a PowerOnVmRequest.
 */
@Getter
@ToString
public class PowerOnVmResponse {

    private boolean success;
    private Throwable exception;

    public PowerOnVmResponse(boolean success, Throwable exception) {
        this.success = success;
        this.exception = exception;
    }
}
