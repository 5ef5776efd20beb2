/*
 * A plain enum. Reordering the constants changes their ordinal() values and their natural order.
 */
package com.company.product.api.plugin.features.olr.exchange.model;

/**
 * The format of an item's body.
 */
public enum InfoType {
    PLAIN,
    TEXT,
    RTF,
    HTML
}
