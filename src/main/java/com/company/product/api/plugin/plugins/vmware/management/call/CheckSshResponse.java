/*
 * Set once in the constructor; supported is a boxed Boolean, so it can be null, independent of the
 * success flag.
 */
package com.company.product.api.plugin.plugins.vmware.management.call;

import lombok.Getter;
import lombok.ToString;

/**
 * Outcome of a CheckSshRequest: whether the check ran, and whether the host supports SSH
 * management.
 */
@Getter
@ToString
public class CheckSshResponse {

    private boolean success;
    private Throwable exception;
    private Boolean supported;

    public CheckSshResponse(boolean success, Throwable exception, Boolean supported) {
        this.success = success;
        this.exception = exception;
        this.supported = supported;
    }
}
