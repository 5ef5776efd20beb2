package com.company.product.api.plugin.features.itemrestore.model;

/**
 * An item a recovery session shows: a disk, a file, a mailbox, an email, and so on.
 */
public interface RestorableItem {
}
