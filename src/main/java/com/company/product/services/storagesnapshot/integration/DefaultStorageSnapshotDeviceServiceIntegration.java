/*
 * Stateless integration in which every method reports that nothing is available. Snapshot and
 * export calls return failed responses with a fixed message instead of throwing. Refreshing always
 * throws, mapping calls do nothing, and lookups find no volume.
 */
package com.company.product.services.storagesnapshot.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.StorageSnapshotVolume;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionRequest;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionResponse;
import com.company.product.services.storagesnapshot.call.ExportStorageSnapshotRequest;
import com.company.product.services.storagesnapshot.call.ExportStorageSnapshotResponse;
import com.company.product.services.storagesnapshot.exception.StorageNotFoundException;

import java.util.Optional;

import org.springframework.stereotype.Service;

/**
 * For the storage device type NONE: no snapshot can be made and no volume is known.
 */
@Service
public class DefaultStorageSnapshotDeviceServiceIntegration implements StorageSnapshotDeviceServiceIntegration {

    @Override
    public DoStorageSnapshotActionResponse doSnapshot(DoStorageSnapshotActionRequest request) {
        // The failure is returned in the response, not thrown, so callers must read the response
        // to notice it.
        return DoStorageSnapshotActionResponse.failed("storage snapshots are not supported by this storage");
    }

    @Override
    public ExportStorageSnapshotResponse exportSnapshotToHosts(ExportStorageSnapshotRequest request) {
        // Same fixed message as doSnapshot.
        return ExportStorageSnapshotResponse.failed("storage snapshots are not supported by this storage");
    }

    @Override
    public void refreshStorage(String storageId) throws StorageNotFoundException {
        // Throws the narrower StorageNotFoundException for every id, with the storage id as its
        // message.
        throw new StorageNotFoundException(storageId);
    }

    @Override
    public void scanMappingDevice(DiscoveryItem discoveryItem) {
        // nothing to map
    }

    @Override
    public void removeMappingDevice(DiscoveryItem discoveryItem) {
        // nothing mapped
    }

    @Override
    public Optional<StorageSnapshotVolume> getMappingByHypervisorStorageId(CommonConstants.HvType hvType, Long id) {
        // Always empty, whatever the hypervisor type or id, including a null id.
        return Optional.empty();
    }
}
