/*
 * Holds only the enum telling how a usage bundle was delivered; the private constructor keeps this
 * holder class from being instantiated elsewhere.
 */
package com.company.product.api.support.productUsageBundle;

/**
 * Constants of the product usage bundle.
 */
public final class ProductUsageBundleConstants {

    private ProductUsageBundleConstants() {
    }

    /**
     * SERVER when the product sends the bundle itself, BROWSER when the user downloads it.
     */
    public enum TRANSFER_TYPE {
        SERVER,
        BROWSER
    }
}
