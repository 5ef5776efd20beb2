/*
 * Describes a virtual machine disk. Implementers must give its identifier, validity and capacity.
 * They may override the defaults for allocated size, SCSI id, cluster sharing and volumes.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;

import java.util.Collections;
import java.util.List;

/**
 * A disk of a virtual machine, with its size in kilobytes.
 */
public interface VmVirtualDisk extends Identifiable, Hierarchical {

    /**
     * What identifies the disk within its machine.
     */
    String getDiskIdentifier();

    boolean isValid();

    Long getCapacityInKb();

    /**
     * The space the disk takes on its storage; a disk that does not tell counts as fully
     * allocated.
     */
    default Long getAllocatedInKb() {
        // Example: a disk that reports 10485760 KB capacity and does not override this method also
        // reports 10485760 KB allocated. The result is null whenever the capacity is null.
        return getCapacityInKb();
    }

    /**
     * The disk's SCSI id within its machine, or null when the hypervisor gives none.
     */
    default String getScsiId() {
        return null;
    }

    /**
     * Whether the disk is shared by the nodes of a cluster.
     */
    default boolean isClusterDisk() {
        return false;
    }

    /**
     * The volumes on the disk; none when the hypervisor does not list them.
     */
    default List<? extends Volume> getVolumes() {
        // Collections.emptyList is immutable, so callers cannot add volumes to this default list.
        return Collections.emptyList();
    }
}
