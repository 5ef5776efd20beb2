/*
 * Fixed at construction: success tells whether removal succeeded, and exception carries the
 * Throwable passed with it, as in the other responses.
 */
package com.company.product.api.plugin.plugins.vmware.management.call;

import lombok.Getter;
import lombok.ToString;

/**
 * Outcome of a DestroySnapshotRequest.
 */
@Getter
@ToString
public class DestroySnapshotResponse {

    private boolean success;
    private Throwable exception;

    public DestroySnapshotResponse(boolean success, Throwable exception) {
        this.success = success;
        this.exception = exception;
    }
}
