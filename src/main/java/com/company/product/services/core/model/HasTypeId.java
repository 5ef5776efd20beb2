/*
 * Read-only view of an inventory type; implementations supply all three values.
 */
package com.company.product.services.core.model;

/**
 * An inventory type: its uuid, its name and its value.
 */
public interface HasTypeId {

    Long getTypeUuid();

    String getTypeName();

    String getValue();
}
