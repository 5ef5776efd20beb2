/*
 * Handles NetApp LUNs in two ways: stored NetAppLun records, read and removed through
 * GenericResolver by discovery item, and live operations on the storage system through the
 * accessor that NetAppApiService caches for that item. processCloneLunWithSnapshot clones a LUN
 * from a snapshot and then creates a LUN map for the clone, while the name and id lookups and
 * removeLun make a single accessor call each. Every public method except removeByDiscoveryItem
 * wraps any Throwable in NetAppDiscoveryServiceException.
 */
package com.company.product.hypervisors.netapp.discovery.core.services;

import com.company.product.hypervisors.netapp.discovery.core.exception.NetAppDiscoveryServiceException;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppLun;
import com.company.product.lib.netapp.api.accessor.NetAppApiAccessor;
import com.company.product.lib.netapp.dto.NetAppCloneLunCommand;
import com.company.product.lib.netapp.dto.NetAppLunDto;
import com.company.product.lib.netapp.exception.NetAppApiException;
import com.company.product.services.core.dao.GenericResolver;

import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NetAppLunService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private NetAppApiService netAppApiService;

    /**
     * Returns the stored LUN records whose discoveryItem attribute equals the given item.
     */
    public List<NetAppLun> getByDiscoveryItem(NetAppDiscoveryItem di) throws NetAppDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(NetAppLun.class,
                                             null,
                                             "discoveryItem",
                                             di);
        } catch (Throwable t) {
            throw new NetAppDiscoveryServiceException(t);
        }
    }

    public List<NetAppLun> getAll() throws NetAppDiscoveryServiceException {
        try {
            return gr.getAll(NetAppLun.class);
        } catch (Throwable t) {
            throw new NetAppDiscoveryServiceException(t);
        }
    }

    /**
     * Deletes stored records only and, unlike its neighbours, lets exceptions propagate unwrapped.
     */
    public void removeByDiscoveryItem(NetAppDiscoveryItem discoveryItem) {
        gr.removeByAttribute(NetAppLun.class,
                             null,
                             "discoveryItem",
                             discoveryItem);
    }

    /**
     * The clone must exist before the mapping step, which refers to it by newLunName, so the two
     * calls run in this order; if cloning throws, no mapping is attempted.
     */
    public void processCloneLunWithSnapshot(NetAppDiscoveryItem di,
                                   String newLunName,
                                   String apiLunId,
                                   String lunName,
                                   String svmId,
                                   String snapshotName) throws NetAppDiscoveryServiceException {
        try {
            NetAppApiAccessor accessor = netAppApiService.getNetAppApiAccessor(di);
            cloneLunWithSnapshot(accessor, newLunName, lunName, svmId, snapshotName);
            // apiLunId is passed to createLunMap as its first argument and the new clone's name as
            // its second; apiLunId is not used for the clone itself.
            createLunMapping(accessor, apiLunId, newLunName);
        } catch (Throwable t) {
            throw new NetAppDiscoveryServiceException(t);
        }
    }

    private void cloneLunWithSnapshot(NetAppApiAccessor apiAccessor,
                                             String newLunName,
                                             String lunName,
                                             String svmId,
                                             String snapshotName) throws NetAppApiException,
                                                                          IOException {
        // The clone source is a path inside the snapshot, built from the LUN path and the snapshot
        // name.
        NetAppCloneLunCommand command = new NetAppCloneLunCommand(newLunName, svmId, buildCloneSourceName(lunName, snapshotName));
        apiAccessor.cloneLunWithSnapshot(command);
    }

    /**
     * Inserts ".snapshot/<snapshot>/" between the LUN's directory and its file name; for example
     * "/vol/vol1/lun1" with "snap1" gives "/vol/vol1/.snapshot/snap1/lun1". If the name has no
     * slash, getFullPath returns "", so "lun1" gives ".snapshot/snap1/lun1".
     */
    private String buildCloneSourceName(String lunName, String snapshotName) {
        String volume = FilenameUtils.getFullPath(lunName);
        String lun = FilenameUtils.getName(lunName);
        StringBuilder name = new StringBuilder();
        name.append(volume)
                .append(".snapshot/")
                .append(snapshotName)
                .append("/")
                .append(lun);
        return name.toString();
    }

    private void createLunMapping(NetAppApiAccessor apiAccessor,
                                  String sourceLunUuid,
                                  String targetLunName) throws NetAppApiException, IOException {
        apiAccessor.createLunMap(sourceLunUuid, targetLunName);
    }

    /**
     * Queries the storage system directly, not the stored records; errors from getting the
     * accessor and from the lookup are both wrapped.
     */
    public NetAppLunDto getLunByName(NetAppDiscoveryItem di, String lunName) throws NetAppDiscoveryServiceException {
        try{
            NetAppApiAccessor accessor = netAppApiService.getNetAppApiAccessor(di);
            return accessor.getLunByName(lunName);
      } catch (Throwable t) {
            throw new NetAppDiscoveryServiceException(t);
        }
    }

    public NetAppLunDto getLunById(NetAppDiscoveryItem di, String lunId) throws NetAppDiscoveryServiceException {
        try {
            NetAppApiAccessor accessor = netAppApiService.getNetAppApiAccessor(di);
            return accessor.getLunById(lunId);
        } catch (Throwable t) {
            throw new NetAppDiscoveryServiceException(t);
        }
    }

    /**
     * Deletes the LUN on the storage system only; any stored NetAppLun record is left for
     * removeByDiscoveryItem.
     */
    public void removeLun(NetAppDiscoveryItem di, String lunId) throws NetAppDiscoveryServiceException {
        try {
            NetAppApiAccessor accessor = netAppApiService.getNetAppApiAccessor(di);
            accessor.deleteLun(lunId);
        } catch (Throwable t) {
            throw new NetAppDiscoveryServiceException(t);
        }

    }
}
