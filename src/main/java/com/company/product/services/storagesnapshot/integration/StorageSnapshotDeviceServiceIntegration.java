/*
 * Contract for snapshot work on one storage device type. It covers taking and exporting snapshots,
 * refreshing a storage, and keeping the mapping between discovered hypervisor storage and storage
 * volumes. DefaultStorageSnapshotDeviceServiceIntegration is the implementation for device type
 * NONE.
 */
package com.company.product.services.storagesnapshot.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.StorageSnapshotVolume;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionRequest;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionResponse;
import com.company.product.services.storagesnapshot.call.ExportStorageSnapshotRequest;
import com.company.product.services.storagesnapshot.call.ExportStorageSnapshotResponse;
import com.company.product.services.storagesnapshot.exception.StorageServiceException;

import java.util.Optional;

/**
 * Snapshots of one kind of storage device.
 */
public interface StorageSnapshotDeviceServiceIntegration {

    /**
     * The default implementation reports failure inside the response rather than by an exception.
     */
    DoStorageSnapshotActionResponse doSnapshot(DoStorageSnapshotActionRequest request);

    ExportStorageSnapshotResponse exportSnapshotToHosts(ExportStorageSnapshotRequest request);

    /**
     * May throw any StorageServiceException; the default throws the subtype
     * StorageNotFoundException.
     */
    void refreshStorage(String storageId) throws StorageServiceException;

    void scanMappingDevice(DiscoveryItem discoveryItem);

    void removeMappingDevice(DiscoveryItem discoveryItem);

    /**
     * The storage volume the hypervisor's storage (of the id) resides on.
     */
    Optional<StorageSnapshotVolume> getMappingByHypervisorStorageId(CommonConstants.HvType hvType, Long id);
}
