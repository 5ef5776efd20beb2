package com.company.product.services.licensing.core.model;

import com.company.product.services.multitenancy.util.TenantLocal;

/**
 * Licensing current state holder.
 */
public class LicensingStateHolder {
    /** Aggregates all current licensing state data. */
    public static final TenantLocal<LicensingState> STATE = new TenantLocal<>();
}
