/*
 * Deletes everything stored under one Nimble discovery item in a single gr.write block: reattach
 * the item, read its volumes, delete the mappings by their ids, then delete the volumes. Any
 * failure leaves as HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.nimble.discovery.core.operation;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolume;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolumeAndDatastoreMapping;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Removes an HPE Nimble item's stored contents: the datastore mappings of its volumes, then the
 * volumes.
 */
@Component("HpeNimbleRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<HpeNimbleDiscoveryItem> {

    @Override
    protected void removeDiscoveryItemContents(HpeNimbleDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            gr.write(() -> {
                HpeNimbleDiscoveryItem localDi = gr.reattach(discoveryItem);
                List<HpeNimbleVolume> volumes = gr.getMultipleByAttribute(HpeNimbleVolume.class, null, "discoveryItem", localDi);
                // Mappings point at volumes by id through nimbleVolumeId, so the ids are gathered
                // first; volumes with ids 4 and 9 give [4, 9].
                List<Long> volumeIds = volumes.stream().map(HpeNimbleVolume::getId).collect(Collectors.toList());
                // An item with no volumes skips the mapping delete, so removeByAttribute never
                // gets an empty id list.
                if (!volumeIds.isEmpty()) {
                    gr.removeByAttribute(HpeNimbleVolumeAndDatastoreMapping.class, null, "nimbleVolumeId", volumeIds);
                }
                // Runs after the mapping delete, so no mapping is left naming a removed volume.
                gr.removeByAttribute(HpeNimbleVolume.class, null, "discoveryItem", localDi);
            });
        } catch (Throwable t) {
            // Errors as well as exceptions are wrapped, since the catch takes Throwable.
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
