/*
 * Carried by SessionRecoveryRequest next to the target and path fields.
 */
package com.company.product.api.plugin.features.itemrestore.data;

/**
 * Where recovered items go: back to where they were, to a location the user chose, or exported.
 */
public enum RecoveryType {
    ORIGINAL,
    CUSTOM,
    EXPORT
}
