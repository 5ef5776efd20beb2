/*
 * Reads and removes the stored NetAppVolume records tied to a discovery item, and resolves a
 * volume name to its id on the storage system through the accessor cached by NetAppApiService. The
 * read and the name lookup wrap any Throwable in NetAppDiscoveryServiceException; the removal does
 * not.
 */
package com.company.product.hypervisors.netapp.discovery.core.services;

import com.company.product.hypervisors.netapp.discovery.core.exception.NetAppDiscoveryServiceException;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppVolume;
import com.company.product.lib.netapp.api.accessor.NetAppApiAccessor;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NetAppVolumeService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private NetAppApiService netAppApiService;

    public List<NetAppVolume> getByDiscoveryItem(NetAppDiscoveryItem di) throws NetAppDiscoveryServiceException {
        try {
            // Returns the stored volume records whose discoveryItem attribute equals the given
            // item.
            return gr.getMultipleByAttribute(NetAppVolume.class,
                                             null,
                                             "discoveryItem",
                                             di);
        } catch (Throwable e) {
            throw new NetAppDiscoveryServiceException(e);
        }
    }

    public void removeByDiscoveryItem(NetAppDiscoveryItem discoveryItem) {
        // Removes stored records only; resolver exceptions propagate unwrapped.
        gr.removeByAttribute(NetAppVolume.class,
                             null,
                             "discoveryItem",
                             discoveryItem);
    }

    public String getVolumeIdByName(NetAppDiscoveryItem di, String volumeName) throws NetAppDiscoveryServiceException {
        try {
            NetAppApiAccessor accessor = netAppApiService.getNetAppApiAccessor(di);
            // Asks the live storage system rather than the stored records, so it can resolve
            // volumes that have not been discovered yet.
            return accessor.getVolumeIdByName(volumeName);
        } catch (Throwable t) {
            throw new NetAppDiscoveryServiceException(t);
        }
    }
}
