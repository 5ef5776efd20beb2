/*
 * Common view of where a tape backup can go. It joins identity, storage type, hierarchy and state
 * with display names and an update time.
 */
package com.company.product.services.tape.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;

import org.joda.time.DateTime;

/**
 * Where a backup copy to tape may be written: a tape device or a media pool; the job's target
 * storage when it writes to tape.
 */
public interface TargetTapeBackupStorage extends Identifiable, StorageType, Hierarchical, Stateful {

    String getTypeName();

    String getLocationName();

    DateTime getUpdated();

    /**
     * A storage without its own physical identity (a media pool) has none.
     */
    default String getUuid() {
        // Devices with a physical identity must override this to return their own uuid.
        return null;
    }

    /**
     * A storage that is not a device (a media pool) is always reachable.
     */
    default boolean isOnline() {
        return true;
    }

    /**
     * Overrides the inherited accessibility to always report true; an implementer that needs a
     * real answer has to override it.
     */
    @Override
    default boolean isAccessible() {
        return true;
    }
}
