/*
 * Marker type without members that bounds the context type parameter of ProductUsageIntegration.
 */
package com.company.product.services.productusage.core.integration;

public interface ProductUsageContext {
}
