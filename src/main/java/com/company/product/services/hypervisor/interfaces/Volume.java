package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Identifiable;

/**
 * A volume of a virtual or physical machine, on one or more of its disks.
 */
public interface Volume extends Identifiable {

    /**
     * What identifies the volume within its machine.
     */
    String getVolumeIdentifier();

    /**
     * Where the volume is mounted in its machine's file system.
     */
    String getVolumePath();

    /**
     * Whether the volume can be left out of a backup on its own.
     */
    boolean getSkipSupport();

    /**
     * Whether the volume's files can be read from a snapshot.
     */
    boolean getSnapshotReadSupport();
}
