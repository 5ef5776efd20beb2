/*
 * Contract for collecting data from a local or a remote tenant and for saving collected data.
 * Every method defaults to a FAILED notImplementedYet response with no reason or payload.
 * Implementers therefore override only the calls they support, and callers must check isFailed
 * rather than null.
 */
package com.company.product.services.msptenantdata.core.integration;

import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectResponse;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveResponse;

public interface CollectTenantDataOperationIntegration {

    default TenantDataCollectResponse collectLocalTenant(TenantDataCollectRequest request) {
        return TenantDataCollectResponse.notImplementedYet();
    }

    default TenantDataCollectResponse collectRemoteTenant(TenantDataCollectRequest request) {
        return TenantDataCollectResponse.notImplementedYet();
    }

    default TenantDataCollectedSaveResponse save(TenantDataCollectedSaveRequest request) {
        return TenantDataCollectedSaveResponse.notImplementedYet();
    }

}
