/*
 * Reports HPE Nimble volumes and snapshots to the volatile-object service as created or removed,
 * each filed under its discovery item as parent. Every method builds a request from the same
 * fields: the HPE_NIMBLE hv type, the GENERIC integration object type as a string, the discovery
 * item type with the item's id as text, and then the volume or snapshot type and identifier.
 * Failures from the volatile-object service go to the discovery alerter and are not thrown.
 * Callers therefore learn of a failed create only through an empty Optional, and of a failed
 * removal not at all.
 */
package com.company.product.hypervisors.nimble.discovery.core.service;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolume;
import com.company.product.hypervisors.nimble.inventory.facade.type.HpeNimbleInventoryTypeProvider;
import com.company.product.hypervisors.nutanix.volatiles.NutanixVolatileObjectServiceIntegration;
import com.company.product.services.event.EventConstants;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Holds no state beyond its two injected collaborators, and its methods share no data between
 * calls.
 */
@Service
public class HpeNimbleVolatileService {

    @Autowired
    private VolatileObjectService volatileObjectService;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter<EventConstants.SOURCE> alerter;

    /**
     * Reports the volume with the given API id as removed; the request carries only keys, with no
     * name and no obsolete flag. A VolatileObjectServiceException is alerted and swallowed. A null
     * discovery item or item id still throws out of the builder, because only that exception type
     * is caught.
     */
    public void reportVolumeDeletedRequest(HpeNimbleDiscoveryItem discoveryItem, String apiVolumeId) {

        try {
            ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest()
                    .setHvType(CommonConstants.HvType.HPE_NIMBLE)
                    .setIntegrationObjectType(NutanixVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                    .setParentType(HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_DISCOVERY_ITEM)
                    .setParentIdentifier(discoveryItem.getId().toString())
                    .setObjectType(HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_VOLUME)
                    .setObjectIdentifier(apiVolumeId);
            volatileObjectService.reportRemoval(removeRequest);

        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Registers the volume under its API id and name, with the obsolete-immediately flag set to
     * false. Returns the built request when create succeeds, or empty after alerting when create
     * throws VolatileObjectServiceException. Errors while building the request, such as a null
     * item id, are not caught, because building happens before the try.
     */
    public Optional<ReportObjectCreatedRequest> reportVolumeCreatedRequest(HpeNimbleDiscoveryItem discoveryItem, HpeNimbleVolume volume) {
        ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest()
                .setHvType(CommonConstants.HvType.HPE_NIMBLE)
                .setIntegrationObjectType(NutanixVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                .setParentType(HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_DISCOVERY_ITEM)
                .setParentIdentifier(discoveryItem.getId().toString())
                .setObjectType(HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_VOLUME)
                .setObjectIdentifier(volume.getApiVolumeId())
                .setObjectName(volume.getName())
                .setObsoleteImmediately(false);

        try {
            volatileObjectService.create(createRequest);
            return Optional.of(createRequest);
        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
            return Optional.empty();
        }
    }


    /**
     * Same as reportVolumeDeletedRequest, except that the object type is HPE_NIMBLE_SNAPSHOT and
     * the identifier is the snapshot id.
     */
    public void reportSnapshotDeletedRequest(HpeNimbleDiscoveryItem discoveryItem, String snapshotId) {

        try {
            ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest()
                    .setHvType(CommonConstants.HvType.HPE_NIMBLE)
                    .setIntegrationObjectType(NutanixVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                    .setParentType(HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_DISCOVERY_ITEM)
                    .setParentIdentifier(discoveryItem.getId().toString())
                    .setObjectType(HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_SNAPSHOT)
                    .setObjectIdentifier(snapshotId);
            volatileObjectService.reportRemoval(removeRequest);

        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
        }
    }

    public Optional<ReportObjectCreatedRequest> reportSnapshotCreatedRequest(HpeNimbleDiscoveryItem discoveryItem, String snapshotId) {

        // A snapshot has no separate name here, so the snapshot id serves as both the identifier
        // and the object name.
        ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest()
                .setHvType(CommonConstants.HvType.HPE_NIMBLE)
                .setIntegrationObjectType(NutanixVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                .setParentType(HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_DISCOVERY_ITEM)
                .setParentIdentifier(discoveryItem.getId().toString())
                .setObjectType(HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_SNAPSHOT)
                .setObjectIdentifier(snapshotId)
                .setObjectName(snapshotId)
                .setObsoleteImmediately(false);

        try {
            volatileObjectService.create(createRequest);
            return Optional.of(createRequest);
        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
            return Optional.empty();
        }
    }
}
