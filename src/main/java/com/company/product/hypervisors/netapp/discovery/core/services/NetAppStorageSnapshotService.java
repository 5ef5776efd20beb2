/*
 * Creates, deletes and looks up volume snapshots on the storage system for a discovery item, using
 * the accessor that NetAppApiService caches for that item. Each method first reports any failure
 * to the discovery alerter, then throws NetAppServiceException built from the failure's message.
 */
package com.company.product.hypervisors.netapp.discovery.core.services;

import com.company.product.hypervisors.netapp.discovery.core.exception.NetAppServiceException;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.lib.netapp.api.accessor.NetAppApiAccessor;
import com.company.product.lib.netapp.dto.NetAppCreateSnapshotCommand;
import com.company.product.lib.netapp.dto.NetAppDto;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class NetAppStorageSnapshotService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private NetAppApiService netAppApiService;

    public void createSnapshot(NetAppDiscoveryItem di, String volumeId, String snapshotName) throws NetAppServiceException {
        try {
            NetAppApiAccessor accessor = netAppApiService.getNetAppApiAccessor(di);
            // The command carries only the snapshot name; the target volume is passed separately
            // as volumeId.
            NetAppCreateSnapshotCommand command = new NetAppCreateSnapshotCommand().setName(snapshotName);
            accessor.createSnapshot(volumeId, command);
        } catch (Throwable t) {
            alerter.error(t);
            // The new exception is built from the message alone; the full throwable is given only
            // to the alerter above.
            throw new NetAppServiceException(t.getMessage());
        }
    }

    public void removeSnapshot(NetAppDiscoveryItem di, String volumeId, String snapshotName) throws NetAppServiceException {
        try {
            NetAppApiAccessor accessor = netAppApiService.getNetAppApiAccessor(di);
            // The snapshot is identified by its name within the given volume.
            accessor.deleteSnapshot(volumeId, snapshotName);
        } catch (Throwable t) {
            alerter.error(t);
            throw new NetAppServiceException(t.getMessage());
        }
    }

    public NetAppDto getSnapshotByName(NetAppDiscoveryItem di, String volumeId, String snapshotName) throws NetAppServiceException {
        try {
            NetAppApiAccessor accessor = netAppApiService.getNetAppApiAccessor(di);
            // Returns the accessor's result unchanged.
            return accessor.getSnapshotByName(volumeId, snapshotName);
        } catch (Throwable t) {
            alerter.error(t);
            throw new NetAppServiceException(t.getMessage());
        }
    }

}
