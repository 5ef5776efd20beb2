/*
 * Adds a display name to RestorableItem, which itself declares nothing.
 */
package com.company.product.api.plugin.features.itemrestore.model;

/**
 * An item that has a name.
 */
public interface NamedRestorableItem extends RestorableItem {

    String getName();
}
