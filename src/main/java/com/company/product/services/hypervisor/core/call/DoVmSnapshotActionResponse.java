/*
 * Response whose factories start from a new instance: succeeded() goes through ok(), failed()
 * through failed(null). snapshotId stays null until the chained setSnapshotId is called.
 */
package com.company.product.services.hypervisor.core.call;

import com.company.product.services.core.request.Response;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The outcome of a snapshot action and the id of the snapshot it made.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DoVmSnapshotActionResponse extends Response {

    private String snapshotId;

    public static DoVmSnapshotActionResponse succeeded() {
        DoVmSnapshotActionResponse response = new DoVmSnapshotActionResponse();
        response.ok();
        return response;
    }

    public static DoVmSnapshotActionResponse failed() {
        DoVmSnapshotActionResponse response = new DoVmSnapshotActionResponse();
        response.failed(null);
        return response;
    }
}
