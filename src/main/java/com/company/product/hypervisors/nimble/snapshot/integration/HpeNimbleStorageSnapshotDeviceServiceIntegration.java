/*
 * Carries out storage snapshot requests for these arrays: each call first resolves the local
 * volume record from the given storage id, then works through that volume's discovery item and the
 * snapshot service. Snapshots created here are reported as volatile objects and kept in a shared
 * list, so a later failed delete can mark them obsolete. Snapshot and export failures come back as
 * failed responses, while refresh and the mapping scans throw to the caller. Mapping between
 * volumes and hypervisor storage is supported only for VMware, using storage gathered from every
 * registered storage reader integration.
 */
package com.company.product.hypervisors.nimble.snapshot.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolume;
import com.company.product.hypervisors.nimble.discovery.core.operation.refresh.HpeNimbleVolumeAndDataStoreMappingOperation;
import com.company.product.hypervisors.nimble.discovery.core.service.HpeNimbleVolatileService;
import com.company.product.hypervisors.nimble.discovery.core.service.HpeNimbleVolumeService;
import com.company.product.hypervisors.nimble.discovery.core.service.StorageSnapshotService;
import com.company.product.lib.nimble.dto.CreateSnapshotCommand;
import com.company.product.lib.nimble.dto.HpeNimbleApiSnapshotDto;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.integration.HypervisorStorageReaderIntegration;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.StorageSnapshotVolume;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionRequest;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionResponse;
import com.company.product.services.storagesnapshot.call.ExportStorageSnapshotRequest;
import com.company.product.services.storagesnapshot.call.ExportStorageSnapshotResponse;
import com.company.product.services.storagesnapshot.exception.StorageNotFoundException;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotDeviceServiceIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class HpeNimbleStorageSnapshotDeviceServiceIntegration implements StorageSnapshotDeviceServiceIntegration {

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter<EventConstants.SOURCE> alerter;

	@Autowired
	private HpeNimbleVolumeService volumeService;

	@Autowired
	private StorageSnapshotService storageSnapshotService;

	@Autowired
	private HpeNimbleVolumeAndDataStoreMappingOperation volumeAndDataStoreOperation;

	@Autowired
	private IntegrationLocatorService integrationLocatorService;

	@Autowired
	private HpeNimbleVolatileService volatileService;

	@Autowired
	private VolatileObjectService volatileObjectService;

	/**
	 * Created-snapshot reports are kept across calls. CREATE adds one and a successful DESTROY
	 * clears them all. A failed DESTROY marks the ones it finds obsolete and removes those only if
	 * that marking succeeds; the list is not held during the marking call.
	 */
	private final List<ReportObjectCreatedRequest> nonRemovedVolatileObjects = Collections.synchronizedList(new ArrayList<>());

	/**
	 * The volume is resolved first, so an unknown storage id fails the request before any array
	 * call. The outer catch turns every error that escapes into a failed response whose reason is
	 * the error message, including a null action, since switching on null throws.
	 */
	@Override
	public DoStorageSnapshotActionResponse doSnapshot(DoStorageSnapshotActionRequest request) {
		try {
			HpeNimbleVolume volume = getHpeNimbleVolume(request.getStorageVid());
			HpeNimbleDiscoveryItem discoveryItem = volume.getDiscoveryItem();
			final DoStorageSnapshotActionRequest.SNAPSHOT_ACTION doSnapshotAction = request.getAction();
			switch (doSnapshotAction) {
				case CREATE: {
					// The command is built from the volume's API id and the requested snapshot id,
					// and the snapshot is set online and writable.
					CreateSnapshotCommand command = new CreateSnapshotCommand(volume.getApiVolumeId(), request.getSnapshotId());
					command.setOnline(true);
					command.setWritable(true);
					command.setDescription(request.getSnapshotDescription());
					// The id returned by the service, not the requested one, is the one reported
					// and returned to the caller.
					String createdSnapshotId = storageSnapshotService.create(discoveryItem, command);
					Optional<ReportObjectCreatedRequest> reportSnapshotCreatedRequest = volatileService
							.reportSnapshotCreatedRequest(discoveryItem, createdSnapshotId);
					// Only a report that the volatile service actually produced is kept; an empty
					// Optional leaves the list unchanged.
					reportSnapshotCreatedRequest.ifPresent(nonRemovedVolatileObjects::add);
					return DoStorageSnapshotActionResponse.succeeded().setSnapshotId(createdSnapshotId);
				}

				case DESTROY: {
					try {
						String givenSnapshotId = request.getSnapshotId();
						// The array delete runs before the deletion report, so a report failure
						// still lands in the catch below after the snapshot is gone.
						storageSnapshotService.deleteApiSnapshot(discoveryItem, givenSnapshotId);
						volatileService.reportSnapshotDeletedRequest(discoveryItem, givenSnapshotId);
						nonRemovedVolatileObjects.clear();
						return DoStorageSnapshotActionResponse.succeeded().setSnapshotId(givenSnapshotId);
					} catch (Throwable throwable) {
						// Copying first means removeAll later takes out only the entries that were
						// sent for marking, so reports added by a concurrent CREATE stay in the
						// list.
						final List<ReportObjectCreatedRequest> pending = new ArrayList<>(nonRemovedVolatileObjects);
						if (!pending.isEmpty()) {
							// mark volatile object obsolete
							try {
								MarkObsoleteRequest markRequest = new MarkObsoleteRequest().setObjects(pending);
								volatileObjectService.markObsolete(markRequest);
								nonRemovedVolatileObjects.removeAll(pending);
							} catch (Throwable t) {
								alerter.error(t);
							}
						}
						return DoStorageSnapshotActionResponse.failed(Utils.getDescription(throwable));
					}

				}
				default:
					// This is thrown inside the try, so the caller gets a failed response rather
					// than this exception.
					throw new FeatureNotSupportedException("Not supported action type: " + doSnapshotAction);
			}
		} catch (Throwable throwable) {
			alerter.error(throwable.getMessage());
			return DoStorageSnapshotActionResponse.failed().setReason(throwable.getMessage());
		}
	}

	/**
	 * Shared lookup for snapshot and export; both callers turn the localized not-found error it
	 * throws into a failed response.
	 */
	private HpeNimbleVolume getHpeNimbleVolume(String volumeVid) {
		Optional<HpeNimbleVolume> volumeOptional = volumeService.getVolumeByVolumeVid(volumeVid);
		if (!volumeOptional.isPresent()) {
			throw new ItemNoLongerExistsException(Lang.get("services.inventory.cannot.find", volumeVid));
		}
		return volumeOptional.get();
	}

	/**
	 * The snapshot is looked up through the original volume's discovery item, and a missing one is
	 * treated like a missing volume. The response pairs the snapshot's serial number, as the WWN,
	 * and its target name with the original volume's API id as the exported volume id.
	 */
	@Override
	public ExportStorageSnapshotResponse exportSnapshotToHosts(ExportStorageSnapshotRequest request) {
		try {
			HpeNimbleVolume originalVolume = getHpeNimbleVolume(request.getOriginalStorageVid());
			HpeNimbleDiscoveryItem discoveryItem = originalVolume.getDiscoveryItem();
			String snapshotId = request.getSnapshotId();
			HpeNimbleApiSnapshotDto hpeNimbleSnapshot = storageSnapshotService.getHpeNimbleSnapshot(discoveryItem, snapshotId);
			if (hpeNimbleSnapshot == null) {
				throw new ItemNoLongerExistsException(Lang.get("hpe.nimble.services.snapshot.not.found", snapshotId));
			}
			return ExportStorageSnapshotResponse.succeeded()
					.setVolumeWwn(hpeNimbleSnapshot.getSerialNumber())
					.setTargetName(hpeNimbleSnapshot.getTargetName())
					.setExportedVolumeId(originalVolume.getApiVolumeId());
		} catch (Throwable throwable) {
			alerter.error(throwable.getMessage());
			return ExportStorageSnapshotResponse.failed().setReason(throwable.getMessage());
		}
	}

	/**
	 * This fails in two ways: there is no local record for the id, or the local record's volume no
	 * longer exists on the array, in which case the stale record is deleted before throwing.
	 * Returning normally means both exist.
	 */
	@Override
	public void refreshStorage(String volumeVid) throws StorageNotFoundException {
		Optional<HpeNimbleVolume> volumeOptional = volumeService.getVolumeByVolumeVid(volumeVid);
		if (!volumeOptional.isPresent()) {
			throw new StorageNotFoundException();
		}
		HpeNimbleVolume volume = volumeOptional.get();
		if (!volumeService.isHpeNimbleVolumeExisted(volume.getDiscoveryItem(), volume.getApiVolumeId())) {
			volumeService.deleteHpeNimbleVolume(volume);
			throw new StorageNotFoundException();
		}
	}

	@Override
	public void scanMappingDevice(DiscoveryItem discoveryItem) {
		// Every registered storage reader contributes the storage it knows for this discovery
		// item, and all known volumes are matched against the combined list. Nothing here catches,
		// so non-VMware types throw to the caller.
		TypeInfo typeInfo = getTypeInfo(discoveryItem);
		if (typeInfo.getHvType() == CommonConstants.HvType.VMWARE) {
			List<HpeNimbleVolume> volumes = volumeService.getAllVolumes();
			List<Storage> storages = new ArrayList<>();
			integrationLocatorService.getIntegrations(HypervisorStorageReaderIntegration.class).getIntegrations()
					.forEach(storageReader -> storages.addAll(storageReader.getStorageByDi(discoveryItem)));
			volumeAndDataStoreOperation.scanVolumeAndDatastoreMapping(volumes, storages);
		} else {
			throw new FeatureNotSupportedException("unsupported hypervisor: " + typeInfo.getHvType());
		}

	}

	/**
	 * Instance wrapper over the static type lookup, used by both mapping methods.
	 */
	TypeInfo getTypeInfo(DiscoveryItem discoveryItem) {
		return InventoryTypeService.getTypeInfoFromInstance(discoveryItem);
	}

	/**
	 * Gathers storage the same way as scanMappingDevice, but loads no volumes and only removes the
	 * datastore mappings for that storage.
	 */
	@Override
	public void removeMappingDevice(DiscoveryItem discoveryItem) {

		TypeInfo typeInfo = getTypeInfo(discoveryItem);
		if (typeInfo.getHvType() == CommonConstants.HvType.VMWARE) {
			List<Storage> storages = new ArrayList<>();
			integrationLocatorService.getIntegrations(HypervisorStorageReaderIntegration.class).getIntegrations()
					.forEach(storageReader -> storages.addAll(storageReader.getStorageByDi(discoveryItem)));
			volumeAndDataStoreOperation.removeDatastoreMapping(storages);
		} else {
			throw new FeatureNotSupportedException("unsupported hypervisor: " + typeInfo.getHvType());
		}
	}

	/**
	 * Unlike the scan and remove methods, an unsupported type is only alerted and yields an empty
	 * result instead of throwing. For VMware, the volume found by datastore id is cast to
	 * StorageSnapshotVolume.
	 */
	@Override
	public Optional<StorageSnapshotVolume> getMappingByHypervisorStorageId(CommonConstants.HvType hvType, Long dataStorageId) {
		if (hvType == CommonConstants.HvType.VMWARE) {
			return volumeService.getVolumeByDatastoreId(dataStorageId).map(volume -> (StorageSnapshotVolume) volume);
		} else {
			alerter.error(new FeatureNotSupportedException("unsupported hypervisor: " + hvType));
			return Optional.empty();
		}
	}
}
