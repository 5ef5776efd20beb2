/*
 * Describes a datastore or repository by its type and location names, compression and
 * deduplication settings and ratios, update time, online state and sizes. Implementers supply
 * every accessor except hasCapacity and getStorageDeviceUuid, whose defaults fit a sized storage
 * that is on no storage device.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;

import org.joda.time.DateTime;

/**
 * A place that holds data: a datastore or a backup repository. Sizes are in bytes.
 */
public interface Storage extends Identifiable, Hierarchical, Stateful {

    /**
     * The names match ApiConstants.COMPRESSION, into which they are converted by name.
     */
    enum COMPRESSION {
        /**
         * These are converted to ApiConstants.COMPRESSION by name, so renaming or adding a
         * constant needs a matching name there.
         */
        DISABLED,
        FAST,
        MEDIUM,
        BEST
    }

    String getTypeName();

    String getLocationName();

    COMPRESSION getCompression();

    /**
     * A boxed Boolean, so deduplication may be null as well as on or off.
     */
    Boolean getDeduplication();

    int getCompressionRatio();

    int getDeduplicationRatio();

    DateTime getUpdated();

    boolean isOnline();

    /**
     * The size accessors return primitive longs, so they cannot report a missing size as null; a
     * storage without a size reports that through hasCapacity.
     */
    long getCapacity();

    long getFreeSpace();

    long getAllocated();

    long getConsumed();

    /**
     * Whether the storage has a size; storages without one (object storage) never fill up.
     */
    default boolean hasCapacity() {
        return true;
    }

    /**
     * The id of the storage device (LUN) the storage is on, for mapping it to the volumes of
     * storage arrays; null when the storage is on no such device.
     */
    default String getStorageDeviceUuid() {
        return null;
    }
}
