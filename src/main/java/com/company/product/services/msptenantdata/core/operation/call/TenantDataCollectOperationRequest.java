/*
 * Bundles the tenant being collected with the operation that runs the collection, so collection
 * code can pass one object around and check for cancellation through it. Instances are built only
 * through the static factory.
 */
package com.company.product.services.msptenantdata.core.operation.call;

import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;
import com.company.product.services.util.operation.model.Operation;

import lombok.Getter;

public class TenantDataCollectOperationRequest {

    @Getter
    private TenantDataCollectInfo tenantInfo;

    @Getter
    private Operation operation;

    private TenantDataCollectOperationRequest() {
    }

    /**
     * Stores both arguments as given, with no null checks.
     */
    public static TenantDataCollectOperationRequest create(TenantDataCollectInfo tenantInfo, Operation operation) {
        TenantDataCollectOperationRequest request = new TenantDataCollectOperationRequest();
        request.tenantInfo = tenantInfo;
        request.operation = operation;
        return request;
    }

    /**
     * Reads the stop flag from the operation's progress listener on every call, so a stop
     * requested mid-collection is seen on the next check; this needs a non-null operation with a
     * non-null listener.
     */
    public boolean isStopped() {
        return operation.getProgressListener().isStopped();
    }
}
