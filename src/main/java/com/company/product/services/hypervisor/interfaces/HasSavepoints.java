package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;

/**
 * Items (e.g. VirtualMachine, VirtualDisk) which may have the protection savepoints implement this interface
 */
public interface HasSavepoints {

    /**
     * @return list of Savepoints
     */
    List<Savepoint> getSavepoints();

    /**
     * Identifier of the most recent savepoint, kept apart from getLastSavepoint so callers can ask
     * for the id without the savepoint object.
     */
    String getLastSavepointUuid();

    /**
     * Get last savepoint
     * @return last savepoint
     */
    Savepoint getLastSavepoint();

    /**
     * @return true if the item has root disk
     */
    default boolean hasRootDisk() {
        return false;
    }

    /**
     * @return true if root disk is supported
     */
    default boolean supportsRootDisk() {
        return false;
    }

    /**
     * Items without root disk support keep these defaults: null here and in
     * getLastSavepointHasRootDisk, false in hasRootDisk and supportsRootDisk.
     */
    default String getLastSavepointHasRootDiskUuid() {
        return null;
    }

    default Savepoint getLastSavepointHasRootDisk() {
        return null;
    }

    /**
     * By default no savepoint makes this item a source candidate; only overriding implementers
     * accept one.
     */
    default boolean isSourceItemCandidate(Savepoint savepoint) {
        return false;
    }
}
