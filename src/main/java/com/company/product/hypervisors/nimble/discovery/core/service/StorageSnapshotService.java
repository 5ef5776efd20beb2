/*
 * Creates, reads and deletes snapshots on an HPE Nimble array through its API. Every call gets an
 * accessor from the factory using the discovery item's host, port, username and password. Deletion
 * checks existence first; when the snapshot is absent it raises an info alert instead of calling
 * the API.
 */
package com.company.product.hypervisors.nimble.discovery.core.service;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.lib.nimble.api.accessor.NimbleApiAccessor;
import com.company.product.lib.nimble.api.accessor.NimbleApiAccessorFactory;
import com.company.product.lib.nimble.dto.CreateSnapshotCommand;
import com.company.product.lib.nimble.dto.HpeNimbleApiSnapshotDto;
import com.company.product.lib.nimble.dto.HpeNimbleServerDto;
import com.company.product.lib.nimble.dto.HpeNimbleUserDto;
import com.company.product.services.event.EventConstants;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class StorageSnapshotService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter<EventConstants.SOURCE> alerter;

    @Autowired
    private NimbleApiAccessorFactory accessorFactory;

    /**
     * Sets the same collaborators that the container injects into the fields, so a directly
     * constructed instance is usable.
     */
    public StorageSnapshotService(@Qualifier("AlerterDiscovery") Alerter<EventConstants.SOURCE> alerter,
                                  NimbleApiAccessorFactory accessorFactory) {
        this.alerter = alerter;
        this.accessorFactory = accessorFactory;
    }

    /**
     * Returns only the id of the snapshot the API reports back for the command; the rest of the
     * returned data is dropped.
     */
    public String create(HpeNimbleDiscoveryItem discoveryItem, CreateSnapshotCommand command) {
        NimbleApiAccessor apiAccessor = getApiAccessor(discoveryItem);
        HpeNimbleApiSnapshotDto snapshotDto = apiAccessor.createSnapshotFromVolume(command);
        return snapshotDto.getId();
    }

    public void deleteApiSnapshot(HpeNimbleDiscoveryItem discoveryItem,
                                  String apiSnapshotId) {
        // The existence check and the delete each obtain their own accessor. An absent snapshot
        // yields the not-found info alert with the device type name and the snapshot id.
        if (isHpeNimbleSnapshotExisted(discoveryItem, apiSnapshotId)) {
            NimbleApiAccessor apiAccessor = getApiAccessor(discoveryItem);
            apiAccessor.deleteSnapshot(apiSnapshotId);
        } else {
            alerter.l7info("hpe.nimble.services.snapshot.volatile.not.found",
                    new Object[]{discoveryItem.getDeviceTypeName(), apiSnapshotId});
        }
    }

    public HpeNimbleApiSnapshotDto getHpeNimbleSnapshot(HpeNimbleDiscoveryItem discoveryItem,
                                                        String snapshotId) {
        NimbleApiAccessor apiAccessor = getApiAccessor(discoveryItem);
        // Returns null, not an empty Optional, when the API finds no snapshot, so callers must
        // check for null.
        return apiAccessor.getSnapshot(snapshotId).orElse(null);
    }

    /**
     * Package-private; requests a fresh accessor for this lookup.
     */
    boolean isHpeNimbleSnapshotExisted(HpeNimbleDiscoveryItem discoveryItem, String snapshotId) {
        NimbleApiAccessor apiAccessor = getApiAccessor(discoveryItem);
        return apiAccessor.getSnapshot(snapshotId).isPresent();
    }

    private NimbleApiAccessor getApiAccessor(HpeNimbleDiscoveryItem discoveryItem) {
        HpeNimbleServerDto serverDto = new HpeNimbleServerDto(discoveryItem.getHost(), discoveryItem.getPort());
        HpeNimbleUserDto userDto = new HpeNimbleUserDto(discoveryItem.getUsername(), discoveryItem.getPassword());
        return accessorFactory.getNimbleApiAccessor(serverDto, userDto);
    }
}
