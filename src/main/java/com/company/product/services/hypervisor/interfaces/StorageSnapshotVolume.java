/*
 * Describes a storage array volume by its name, its volume name and the
 * CommonConstants.StorageSnapshotDeviceType of its device, within the inventory hierarchy.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Hierarchical;

/**
 * A volume of a storage array whose snapshots can be used as backup sources.
 */
public interface StorageSnapshotVolume extends Hierarchical {

    String getName();

    String getVolumeName();

    CommonConstants.StorageSnapshotDeviceType getDeviceType();
}
