package com.company.product.api.plugin.features.itemrestore.model;

/**
 * A session that a plugin opens on a savepoint to browse it and recover items from it.
 */
public interface ItemRestoreSession {

    /**
     * Releases what the session holds on the transporter and the repository.
     */
    void close();
}
