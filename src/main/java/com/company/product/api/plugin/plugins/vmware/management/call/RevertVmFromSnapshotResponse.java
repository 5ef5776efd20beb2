/*
 * Immutable outcome: the constructor sets the success flag and the throwable, and the getters only
 * read them back.
 */
package com.company.product.api.plugin.plugins.vmware.management.call;

import lombok.Getter;
import lombok.ToString;

/**
 * Outcome of a RevertVmFromSnapshotRequest.
 */
@Getter
@ToString
public class RevertVmFromSnapshotResponse {

    private boolean success;
    private Throwable exception;

    public RevertVmFromSnapshotResponse(boolean success, Throwable exception) {
        this.success = success;
        this.exception = exception;
    }
}
