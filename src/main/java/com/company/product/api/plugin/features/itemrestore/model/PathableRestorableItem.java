/*
 * Extends named items, so a pathable item offers both its name and its folder path.
 */
package com.company.product.api.plugin.features.itemrestore.model;

/**
 * An item that knows the path of the folder it is in, as search results do.
 */
public interface PathableRestorableItem extends NamedRestorableItem {

    String getPath();
}
