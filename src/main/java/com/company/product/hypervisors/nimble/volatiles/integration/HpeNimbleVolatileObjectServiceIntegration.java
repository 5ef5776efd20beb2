/*
 * Removes this integration's volatile objects when the volatile object service asks. The object's
 * type id picks the volume or snapshot path, the parent id names the discovery item, and the
 * object id is the array-side id to delete. Each path deletes on the array and then reports the
 * deletion through the volatile service. Errors leave as VolatileObjectServiceException carrying
 * only a message, while a missing discovery item is only alerted.
 */
package com.company.product.hypervisors.nimble.volatiles.integration;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.service.HpeNimbleDiscoveryItemService;
import com.company.product.hypervisors.nimble.discovery.core.service.HpeNimbleVolatileService;
import com.company.product.hypervisors.nimble.discovery.core.service.HpeNimbleVolumeService;
import com.company.product.hypervisors.nimble.discovery.core.service.StorageSnapshotService;
import com.company.product.hypervisors.nimble.inventory.facade.type.HpeNimbleInventoryTypeProvider;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.integration.VolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class HpeNimbleVolatileObjectServiceIntegration implements VolatileObjectServiceIntegration {

	@Autowired
	private HpeNimbleDiscoveryItemService discoveryItemService;

	@Autowired
	private HpeNimbleVolumeService volumeService;

	@Autowired
	private StorageSnapshotService storageSnapshotService;

	@Autowired
	private HpeNimbleVolatileService volatileService;

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	/**
	 * No parent relation is reported for any object.
	 */
	@Override
	public boolean isParentOf(Identifiable parent, VolatileObject vo) {
		return false;
	}

	@Override
	public void remove(RemoveIntegrationVolatileObjectRequest request) throws VolatileObjectServiceException {
		// Every Throwable is rewrapped here from its message alone, including the exceptions
		// thrown below and the NumberFormatException from a non-numeric parent id.
		try {
			VolatileObject volatileObject = request.getVolatileObject();
			HpeNimbleInventoryTypeProvider.TYPE objectType = getHpeNimbleVolatileObjectType(volatileObject);
			switch (objectType) {
				case HPE_NIMBLE_VOLUME:
					removeVolumeVolatileObject(volatileObject);
					break;
				case HPE_NIMBLE_SNAPSHOT:
					removeSnapshotVolatileObject(volatileObject);
					break;
				// This is reached by enum constants other than the two object kinds; names that
				// match no constant fail earlier, in getHpeNimbleVolatileObjectType.
				default:
					String errorMsg = Lang.get("hpe.nimble.services.volatile.type.not.supported", volatileObject.getObjectTypeId());
					throw new VolatileObjectServiceException(errorMsg);
			}
		} catch (Throwable throwable) {
			throw new VolatileObjectServiceException(throwable.getMessage());
		}
	}

	/**
	 * The parent id must parse as a Long. When no discovery item has that id, the snapshot is
	 * neither deleted nor reported, and remove still returns normally after the alert.
	 */
	private void removeSnapshotVolatileObject(VolatileObject volatileObject) {
		String apiSnapshotId = volatileObject.getObjectId();
		Long discoveryItemId = Long.valueOf(volatileObject.getParentId());
		Optional<HpeNimbleDiscoveryItem> discoveryItemOptional = discoveryItemService.getById(discoveryItemId);
		if (discoveryItemOptional.isPresent()) {
			HpeNimbleDiscoveryItem discoveryItem = discoveryItemOptional.get();
			storageSnapshotService.deleteApiSnapshot(discoveryItem, apiSnapshotId);
			volatileService.reportSnapshotDeletedRequest(discoveryItem, apiSnapshotId);
		} else {
			String errorMessage = Lang.get("hpe.nimble.services.volatile.no.parent.for.snapshot.object",
					Lang.get(HpeNimbleDiscoveryItem.TYPE.UNKNOWN.getName()), discoveryItemId, apiSnapshotId);
			alerter.error(errorMessage);
		}
	}

	private void removeVolumeVolatileObject(VolatileObject volatileObject) {
		String apiVolumeId = volatileObject.getObjectId();
		Long discoveryItemId = Long.valueOf(volatileObject.getParentId());
		Optional<HpeNimbleDiscoveryItem> discoveryItemOptional = discoveryItemService.getById(discoveryItemId);
		if (discoveryItemOptional.isPresent()) {
			HpeNimbleDiscoveryItem discoveryItem = discoveryItemOptional.get();
			// As with snapshots, the array delete comes before the report, so a failed delete
			// skips the report.
			volumeService.deleteApiVolume(discoveryItem, apiVolumeId);
			volatileService.reportVolumeDeletedRequest(discoveryItem, apiVolumeId);
		} else {
			String errorMessage = Lang.get("hpe.nimble.services.volatile.no.parent.for.volume.object",
					Lang.get(HpeNimbleDiscoveryItem.TYPE.UNKNOWN.getName()), discoveryItemId, apiVolumeId);
			alerter.error(errorMessage);
		}
	}

	/**
	 * valueOf needs the exact constant name and throws for an unknown name or for null; both cases
	 * become the same localized not-supported error.
	 */
	private HpeNimbleInventoryTypeProvider.TYPE getHpeNimbleVolatileObjectType(VolatileObject volatileObject) throws VolatileObjectServiceException {
		try {
			return HpeNimbleInventoryTypeProvider.TYPE.valueOf(volatileObject.getObjectTypeId());
		} catch (Throwable throwable) {
			String errorMsg = Lang.get("hpe.nimble.services.volatile.type.not.supported", volatileObject.getObjectTypeId());
			throw new VolatileObjectServiceException(errorMsg);
		}
	}

}
