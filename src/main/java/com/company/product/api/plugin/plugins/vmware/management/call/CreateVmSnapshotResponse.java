/*
 * Fixed at construction: success tells whether the snapshot was made, and exception carries
 * whatever Throwable the service passed with it.
 */
package com.company.product.api.plugin.plugins.vmware.management.call;

import lombok.Getter;
import lombok.ToString;

/**
 * Outcome of a CreateVmSnapshotRequest.
 */
@Getter
@ToString
public class CreateVmSnapshotResponse {

    private boolean success;
    private Throwable exception;

    public CreateVmSnapshotResponse(boolean success, Throwable exception) {
        this.success = success;
        this.exception = exception;
    }
}
