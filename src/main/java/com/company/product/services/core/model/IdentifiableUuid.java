/*
 * Single-getter interface; the uuid here is a String, not a number.
 */
package com.company.product.services.core.model;

/**
 * An item with a uuid.
 */
public interface IdentifiableUuid {

    String getUuid();
}
