package com.company.product.services.licensing.instrumentation;

/**
 * An item that a license change can disable, for example a user or role whose features the
 * current license does not include.
 */
public interface LicensedAware {

    /**
     * True when the item is disabled because the current license does not support it.
     */
    Boolean getDisabledByUnsupportedLicense();
}
