package com.company.product.api.plugin.features.olr.model;

/**
 * The details of an application item that are read only when the user opens the item.
 */
public interface ApplicationItemExtendedInfo {
}
