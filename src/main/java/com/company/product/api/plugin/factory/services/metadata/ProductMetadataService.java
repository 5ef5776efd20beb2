/*
 * A single call returns the product's name and version together as one ProductMetadata object.
 */
package com.company.product.api.plugin.factory.services.metadata;

/**
 * Tells a plugin which product runs it.
 */
public interface ProductMetadataService {

    ProductMetadata getProductMetadata();

    /**
     * Name and version of the product.
     */
    interface ProductMetadata {

        String getProductName();

        String getVersion();
    }
}
