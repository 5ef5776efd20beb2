/*
 * Fixed once by the constructor: no setters exist, so the success flag and the throwable stay as
 * given for the life of the response.
 */
package com.company.product.api.plugin.plugins.vmware.management.call;

import lombok.Getter;
import lombok.ToString;

/**
 * Outcome of a PowerOffVmRequest.
 */
@Getter
@ToString
public class PowerOffVmResponse {

    private boolean success;
    private Throwable exception;

    public PowerOffVmResponse(boolean success, Throwable exception) {
        this.success = success;
        this.exception = exception;
    }
}
