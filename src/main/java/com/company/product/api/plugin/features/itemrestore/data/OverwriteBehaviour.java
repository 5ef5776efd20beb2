/*
 * One value is chosen per SessionRecoveryRequest and applies to every item in its list.
 */
package com.company.product.api.plugin.features.itemrestore.data;

/**
 * What happens when a recovered item already exists at the target: the recovered item is renamed,
 * skipped, or overwrites the existing one.
 */
public enum OverwriteBehaviour {
    RENAME,
    SKIP,
    OVERWRITE
}
