package com.company.product.services.msptenantdata.core.integration.call;

/**
 * Marker subtype that adds nothing, so it keeps the default of never asking for another batch.
 */
public interface TenantDataCollectedSingle extends TenantDataCollected {
}
