/*
 * Adds one immutable flag to the base lifecycle request; the other four values go straight to the
 * parent constructor.
 */
package com.company.product.services.multitenancy.core.lifecycle;

import com.company.product.services.multitenancy.MultitenancyConstants.STATE_CHANGE_REASON;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;

/**
 * The request of the removal phase: like the other lifecycle requests, and it tells whether the
 * tenant's data is destroyed with it.
 */
public class TenantRemoveLifecycleRequest extends TenantLifecycleRequest {

    /**
     * Final, so the choice stays the same for every listener that reads it during the removal.
     */
    private final boolean destroy;

    public TenantRemoveLifecycleRequest(String tid,
                                        String name,
                                        STATE_CHANGE_REASON reason,
                                        LicenseAllocationInfo licenseAllocationInfo,
                                        boolean destroy) {
        // The parent takes tid, name, reason and license info in that order.
        super(tid, name, reason, licenseAllocationInfo);
        this.destroy = destroy;
    }

    public boolean isDestroy() {
        return destroy;
    }
}
