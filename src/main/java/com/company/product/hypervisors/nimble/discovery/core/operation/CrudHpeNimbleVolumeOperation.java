/*
 * Reads and deletes HPE Nimble volume records through the shared GenericResolver. The datastore
 * lookup takes two steps: it finds the mapping record for the datastore ID, then loads the volume
 * whose ID that mapping holds. The other methods return every volume, resolve one volume by its
 * VID, or remove a given volume.
 */
package com.company.product.hypervisors.nimble.discovery.core.operation;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolume;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolumeAndDatastoreMapping;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.inventory.core.InventoryUtils;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CrudHpeNimbleVolumeOperation {
    @Autowired
    private GenericResolver           genericResolver;

    /**
     * Get HPE nimble volume by datastore object ID.
     *
     * @param datastoreId Datastore object ID (Storage#getId())
     * @return HPE Nimble volume
     */
    public Optional<HpeNimbleVolume> getVolumeByDatastoreId(Long datastoreId) {
        // The second argument is passed as null and the match is on the mapping's datastoreId
        // attribute; at most one mapping is expected per datastore.
        HpeNimbleVolumeAndDatastoreMapping volumeAndDatastoreMapping = genericResolver
                .getSingleByAttribute(HpeNimbleVolumeAndDatastoreMapping.class, null, "datastoreId", datastoreId);
        // A datastore with no mapping gives an empty result. If the mapping exists but the
        // resolver returns null for the volume, ofNullable also turns that into an empty result.
        if (volumeAndDatastoreMapping != null) {
            Long volumeId = volumeAndDatastoreMapping.getNimbleVolumeId();
            HpeNimbleVolume volume = genericResolver.get(HpeNimbleVolume.class, volumeId);
            return Optional.ofNullable(volume);
        }
        return Optional.empty();
    }

    public List<HpeNimbleVolume> getAllVolumes() {
        return genericResolver.getAll(HpeNimbleVolume.class);
    }

    public Optional<HpeNimbleVolume> getVolumeByVolumeVid(String volumeVid) {
        try {
            return Optional.of(InventoryUtils.getExisting(genericResolver, volumeVid));
        } catch (ItemNoLongerExistsException exception) {
            return Optional.empty();
        }
    }

    public void deleteHpeNimbleVolume(HpeNimbleVolume volume) {
        genericResolver.remove(volume);
    }
}
