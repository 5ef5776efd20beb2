/*
 * Carries out storage snapshot jobs for NetApp LUNs. doSnapshot creates or destroys a snapshot of
 * the volume that holds a LUN, and exportSnapshotToHosts clones a new LUN from a snapshot and
 * returns its WWN. refreshStorage drops a LUN from inventory once the array no longer reports it,
 * and the mapping methods hand VMware datastore mapping to the mapping operation. Snapshots and
 * cloned LUNs are reported to the volatile object service. The reports stay in a shared pending
 * list until a destroy either clears them or marks them obsolete.
 */
package com.company.product.hypervisors.netapp.snapshot.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.netapp.constants.NetAppConstants;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppLun;
import com.company.product.hypervisors.netapp.discovery.core.operations.NetAppLunAndDataStoreMappingOperation;
import com.company.product.hypervisors.netapp.discovery.core.services.NetAppLunService;
import com.company.product.hypervisors.netapp.discovery.core.services.NetAppStorageSnapshotService;
import com.company.product.hypervisors.netapp.discovery.core.services.NetAppVolumeService;
import com.company.product.hypervisors.netapp.utils.NetAppUtils;
import com.company.product.hypervisors.nutanix.volatiles.NutanixVolatileObjectServiceIntegration;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.lib.netapp.dto.NetAppDto;
import com.company.product.lib.netapp.dto.NetAppLunDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.StorageSnapshotVolume;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionRequest;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionResponse;
import com.company.product.services.storagesnapshot.call.ExportStorageSnapshotRequest;
import com.company.product.services.storagesnapshot.call.ExportStorageSnapshotResponse;
import com.company.product.services.storagesnapshot.exception.StorageNotFoundException;
import com.company.product.services.storagesnapshot.exception.StorageServiceException;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotDeviceServiceIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.utils.Utils;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * NetApp-specific snapshot actions
 */
@Service
public class NetAppStorageSnapshotDeviceServiceIntegration implements StorageSnapshotDeviceServiceIntegration
{
	@Autowired
	private GenericResolver gr;

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	@Autowired
	private NetAppStorageSnapshotService netAppStorageSnapshotService;

	@Autowired
	private VolatileObjectService volatileObjectService;

	@Autowired
	private NetAppLunService netAppLunService;

	@Autowired
	private NetAppVolumeService netAppVolumeService;

	@Autowired
	private NetAppLunAndDataStoreMappingOperation netAppLunAndDataStoreMappingOperation;

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	/**
	 * Shared by all calls on this service bean and synchronized because jobs may run concurrently.
	 * Create and export add to it, a successful destroy empties it completely, and a failed
	 * destroy marks its current contents obsolete.
	 */
	private final List<ReportObjectCreatedRequest> nonRemovedVolatileObjects = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Snapshot creation is polled every 3 seconds for up to 60 seconds, which gives at most 20
	 * checks.
	 */
	private static final long CREATE_SNAPSHOT_TIMEOUT = 60000L; // 1 min
	private static final long SLEEP_WAIT_SNAPSHOT_CREATION_CHECK = 3000; // 3 secs

	/**
	 * Clone polling uses the same 3 second step and 60 second limit.
	 */
	private static final long CLONE_LUN_TIMEOUT = 60000L; // 1 min
	private static final long SLEEP_WAIT_LUN_CLONE_CHECK = 3000; // 3 secs

	/**
	 * Execute storage snapshot async job
	 *
	 * @param request API request
	 * @return api response
	 */
	@Override
	public DoStorageSnapshotActionResponse doSnapshot(final DoStorageSnapshotActionRequest request)
	{
		try
		{
			final String storageVid = request.getStorageVid();
			// The storage id must name a NetApp LUN. Any other type fails the cast, and the outer
			// catch turns that into a failed response.
			final NetAppLun lun = (NetAppLun) InventoryUtils.getExisting(gr, storageVid);
			final NetAppDiscoveryItem discoveryItem = lun.getDiscoveryItem();
			final String snapshotId = request.getSnapshotId();
			// The snapshot is taken on the volume that holds the LUN. A LUN named "/vol/vol1/lun1"
			// gives the volume name "vol1", which is then resolved to the array's volume id.
			final String apiVolumeId = netAppVolumeService.getVolumeIdByName(discoveryItem, extractVolumeNameFromLunName(lun.getName()));

			switch (request.getAction())
			{
				case CREATE: // "create" job

					// Create Snapshot
					netAppStorageSnapshotService.createSnapshot(discoveryItem, apiVolumeId, snapshotId);

					// Create validation on the newly created snapshot
					NetAppDto snapshot = null;
					// Each pass checks the timeout and the stop listener first, then sleeps, then
					// queries. The first query therefore comes after 3 seconds, and after 20
					// sleeps slept reaches 60000 and the loop ends.
					long slept = 0L;
					long sleepWaitCheck = SLEEP_WAIT_SNAPSHOT_CREATION_CHECK;
					try
					{
						while (true)
						{
							if (slept >= CREATE_SNAPSHOT_TIMEOUT || request.getStopListener().isStopped())
							{
								break;
							}

							Thread.sleep(sleepWaitCheck);
							slept += sleepWaitCheck;

							snapshot = netAppStorageSnapshotService.getSnapshotByName(discoveryItem, apiVolumeId, snapshotId);

							if (snapshot != null)
							{
								break;
							}
						}
					}
					catch (InterruptedException e)
					{
						// An interrupt ends polling. If no snapshot was found before it, the null
						// check below reports failure.
						alerter.warn(e.getMessage());
					}

					if (snapshot == null)
					{
						// Marks the failure as retryable while the job's run count is below the
						// configured retry count. With a setting of 3, run 2 retries and run 3
						// does not. A non-numeric setting throws and ends in the outer catch.
						final int maxRetryCount = Integer.parseInt(settingsService.getValue("system.job.run.retry.count"));
						return DoStorageSnapshotActionResponse
								.failed(Lang.get("storage.snapshot.services.jobrunner.job.action.snapshot.create.failed", snapshotId,
										CommonConstants.StorageSnapshotDeviceType.NETAPP, storageVid
												),
										request.getCurrentRunCount() < maxRetryCount
							);
					}

					// Snapshots are tracked as "volumeId;snapshotId". DESTROY reports removal
					// under this same string, so the two reports match.
					final String objectIdentifier = apiVolumeId+";"+snapshotId;
					final ReportObjectCreatedRequest reportObjectCreatedRequest = reportVolatileObjectCreating(discoveryItem, objectIdentifier, NetAppConstants.TYPE.NETAPP_VOLUME);
					// A null request means the report failed and was already alerted. The snapshot
					// still counts as created.
					if (reportObjectCreatedRequest != null)
					{
						nonRemovedVolatileObjects.add(reportObjectCreatedRequest);
					}

					break;

				case DESTROY: // "destroy" job

					try
					{
						// If a LUN was exported (previously extracted to a volume), delete it before removing the snapshot itself
						final String clonedLunId = request.getExportedVolumeId();
						// The cloned LUN is removed and reported before the snapshot it was cloned
						// from is removed.
						if (clonedLunId != null)
						{
							netAppLunService.removeLun(discoveryItem, clonedLunId);
							reportVolatileObjectRemoval(discoveryItem, clonedLunId, NetAppConstants.TYPE.NETAPP_LUN);
						}

						// Remove Snapshot
						netAppStorageSnapshotService.removeSnapshot(discoveryItem, apiVolumeId, snapshotId);
						reportVolatileObjectRemoval(discoveryItem, apiVolumeId+";"+snapshotId, NetAppConstants.TYPE.NETAPP_VOLUME);

						// Clears every pending report, including reports made for other snapshots
						// or exports.
						nonRemovedVolatileObjects.clear();
					}
					catch (Throwable t)
					{
						// Works on a copy so that only the reports sent in the mark request are
						// removed, even if other jobs add entries meanwhile. If marking fails, the
						// entries stay pending.
						final List<ReportObjectCreatedRequest> pending = new ArrayList<>(nonRemovedVolatileObjects);
						if (!pending.isEmpty())
						{
							try
							{
								MarkObsoleteRequest markRequest = new MarkObsoleteRequest().setObjects(pending);
								volatileObjectService.markObsolete(markRequest);
								nonRemovedVolatileObjects.removeAll(pending);
							}
							catch (Throwable t1)
							{
								alerter.error(t1);
							}
						}

						// Destroy failures carry the error description and no retry flag.
						return DoStorageSnapshotActionResponse.failed(Utils.getDescription(t));
					}

					break;

			}

			// Both actions end here on success. An action matching neither case also reaches this
			// point and reports success.
			return DoStorageSnapshotActionResponse.succeeded().setSnapshotId(snapshotId);
		}
		catch (Throwable e)
		{
			// Catches failures outside the action-specific handling, such as a failed lookup, a
			// failed cast or an unparsable retry setting.
			return DoStorageSnapshotActionResponse.failed().setReason(e.getMessage());
		}
	}

	/**
	 * Export NetApp volume from a snapshot.
	 *
	 * @param request API request
	 * @return api response
	 */
	@Override
	public ExportStorageSnapshotResponse exportSnapshotToHosts(final ExportStorageSnapshotRequest request)
	{
		try
		{
			final String storageVid = request.getOriginalStorageVid();
			final String snapshotId = request.getSnapshotId();

			// A missing LUN is reported as a failed export, not as an exception.
			final NetAppLun lun = (NetAppLun) InventoryUtils.get(gr, storageVid);
			if (lun == null)
			{
				return ExportStorageSnapshotResponse
						.failed(
								Lang.get("storage.snapshot.services.jobrunner.job.action.export.host.volume.not.found", storageVid)
									);
			}

			final NetAppDiscoveryItem discoveryItem = lun.getDiscoveryItem();

			// Create new LUN from snapshot
			final String lunName = lun.getName();
			// The clone is created in the same volume path as the source LUN, under a new random
			// name.
			final String newCloneLunName = createRandomLunName(lunName);
			netAppLunService.processCloneLunWithSnapshot(discoveryItem, newCloneLunName, lun.getApiLunId(), lunName, lun.getSvmId(), snapshotId);

			// Make sure LUN was created
			NetAppLunDto lunDto = null;
			long slept = 0L;
			long sleepWaitCheck = SLEEP_WAIT_LUN_CLONE_CHECK;
			// This loop queries before sleeping, so the first check is immediate. The stop
			// listener is consulted only after a query, and an interrupt ends polling at once.
			while (slept < CLONE_LUN_TIMEOUT)
			{
				try
				{
					lunDto = netAppLunService.getLunByName(discoveryItem, newCloneLunName);
					if (lunDto != null || request.getStopListener().isStopped())
					{
						break;
					}

					Thread.sleep(sleepWaitCheck);
					slept += sleepWaitCheck;
				}
				catch (InterruptedException e)
				{
					alerter.warn(e.getMessage());
					break;
				}
			}

			if (lunDto == null)
			{
				return ExportStorageSnapshotResponse
						.failed(
								Lang.get("storage.snapshot.services.jobrunner.job.action.clone.lun.failed", newCloneLunName, snapshotId, lunName)
									);
			}

			// Make sure WWN can be created
			final String volumeWwn = NetAppUtils.createLunWwn(lunDto.getSerialNumber());
			if (volumeWwn == null)
			{
				return ExportStorageSnapshotResponse
						.failed(
								Lang.get("storage.snapshot.services.jobrunner.job.action.export.host.create.volume.wwn.failed", storageVid)
									);
			}

			// Report new LUN to Volatile Object Service
			final ReportObjectCreatedRequest reportObjectCreatedRequest = reportVolatileObjectCreating(discoveryItem, lunDto.getUuid(),
					NetAppConstants.TYPE.NETAPP_LUN);
			if (reportObjectCreatedRequest != null)
			{
				nonRemovedVolatileObjects.add(reportObjectCreatedRequest);
			}

			return ExportStorageSnapshotResponse
					.succeeded()
					.setVolumeWwn(volumeWwn)
					.setExportedVolumeId(lunDto.getUuid())
					;
		}
		catch (Throwable t)
		{
			alerter.error(t);
			// The failure reason is the root cause's message, not the message of the outer
			// wrapper.
			return ExportStorageSnapshotResponse.failed(ExceptionUtils.getRootCause(t).getMessage());
		}
	}

	/**
	 * Generate a random unique LUN name to be assigned for a newly created cloned LUN
	 *
	 * @param currentLunName existing LUN name of original LUN to be used as source for the
	 *                       parent path (volume) of the cloned LUN
	 * @return New random LUN name to be used for the newly cloned LUN
	 */
	private String createRandomLunName(String currentLunName) {
		// Keeps the trailing separator: "/vol/vol1/lun1" gives "/vol/vol1/". The product acronym
		// and the name formatted from the first 5 characters of a random UUID are then appended.
		final String volumePath = FilenameUtils.getFullPath(currentLunName);
		return volumePath + VersionService.getProductVersion().getProductAcronymName().toLowerCase() + Lang
				.get("storage.volume.services.jobrunner.job.storage.volume.name.format", StringUtils.substring(UUID.randomUUID().toString(), 0, 5));
	}

	/**
	 * Refresh storage snapshot LUN device
	 *
	 * @param storageId LUN device ID
	 * @throws StorageServiceException storage service exception
	 */
	@Override
	@Transactional(readOnly = true)
	public void refreshStorage(final String storageId) throws StorageServiceException
	{
		// Reattaching lets the LUN's discovery item be read inside this transaction.
		try
		{
			NetAppLun lun = (NetAppLun) InventoryUtils.get(gr, storageId);

			if (lun == null)
			{
				throw new StorageNotFoundException();
			}

			lun = gr.reattach(lun);

			// See if LUN still exists
			NetAppLunDto lunInfo = netAppLunService.getLunById(lun.getDiscoveryItem(), lun.getApiLunId());

			if (lunInfo == null)
			{
				gr.remove(lun);
				// Both not-found cases are caught by this method's own catch, alerted, and
				// rethrown wrapped in StorageServiceException.
				throw new StorageNotFoundException();
			}
		}
		catch (Throwable t)
		{
			alerter.error(t);
			throw new StorageServiceException(t);
		}
	}

	@Override
	public void scanMappingDevice(final DiscoveryItem discoveryItem)
	{
		try
		{
			// Only VMware discovery items are supported. Other hypervisor types throw
			// FeatureNotSupportedException, which is only alerted, so the caller sees no error.
			final TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(discoveryItem);
			switch (typeInfo.getHvType())
			{
				case VMWARE:
					netAppLunAndDataStoreMappingOperation.scanVolumeAndVmwareDatastoreMapping((VmwareDiscoveryItem) discoveryItem);
					break;

				default:
					throw new FeatureNotSupportedException("unsupported hypervisor: "+typeInfo.getHvType());
			}
		}
		catch (Throwable t)
		{
			alerter.error(t);
		}
	}

	@Override
	public void removeMappingDevice(final DiscoveryItem discoveryItem)
	{
		try
		{
			final TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(discoveryItem);
			switch (typeInfo.getHvType())
			{
				case VMWARE:
					// Mirrors scanMappingDevice: only VMware is handled, and any failure is only
					// alerted.
					netAppLunAndDataStoreMappingOperation.removeVmwareDatastoreMapping((VmwareDiscoveryItem) discoveryItem);
					break;

				default:
					throw new FeatureNotSupportedException("unsupported hypervisor: "+typeInfo.getHvType());
			}
		}
		catch (Throwable t)
		{
			alerter.error(t);
		}
	}

	/**
	 * Returns empty in three cases: an unsupported hypervisor, no LUN mapped to the id, or any
	 * failure.
	 */
	@Override
	public Optional<StorageSnapshotVolume> getMappingByHypervisorStorageId(final CommonConstants.HvType hvType, final Long id)
	{
		try
		{
			Optional<StorageSnapshotVolume> optional;
			switch (hvType)
			{
				default:
					throw new FeatureNotSupportedException("unsupported hypervisor: "+hvType);

				case VMWARE:
					final NetAppLun netAppLun = netAppLunAndDataStoreMappingOperation.getLun(id);
					optional = Optional.ofNullable(netAppLun);
					break;
			}

			return optional;
		}
		catch (Throwable t)
		{
			alerter.error(t);
			return Optional.empty();
		}
	}

	/**
	 * Returns the sent request so the caller can track it for marking obsolete later, or null when
	 * the service rejects it. Objects are not made obsolete immediately. Only
	 * VolatileObjectServiceException is caught; other errors reach the caller's catch.
	 */
	private ReportObjectCreatedRequest reportVolatileObjectCreating(final NetAppDiscoveryItem discoveryItem, final String objectIdentifier, final NetAppConstants.TYPE type)
	{
		try
		{
			ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest()
					.setHvType(CommonConstants.HvType.NETAPP)
					.setIntegrationObjectType(NutanixVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
					.setParentType(NetAppConstants.TYPE.NETAPP_DISCOVERY_ITEM)
					.setParentIdentifier(discoveryItem.getId().toString())
					.setObjectType(type)
					.setObjectIdentifier(objectIdentifier)
					.setObjectName(objectIdentifier)
					.setObsoleteImmediately(false);
			volatileObjectService.create(createRequest);
			return createRequest;
		}
		catch (VolatileObjectServiceException e)
		{
			alerter.error(e);
			return null;
		}
	}

	/**
	 * Failures are only alerted, so a destroy carries on and still clears the pending list.
	 */
	private void reportVolatileObjectRemoval(final NetAppDiscoveryItem discoveryItem, final String objectIdentifier, final NetAppConstants.TYPE type)
	{
		try
		{
			ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest()
					.setHvType(CommonConstants.HvType.NETAPP)
					.setIntegrationObjectType(NutanixVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
					.setParentType(NetAppConstants.TYPE.NETAPP_DISCOVERY_ITEM)
					.setParentIdentifier(discoveryItem.getId().toString())
					.setObjectType(type)
					.setObjectIdentifier(objectIdentifier)
					;
			volatileObjectService.reportRemoval(removeRequest);
		}
		catch (VolatileObjectServiceException e)
		{
			alerter.error(e);
		}
	}

	/**
	 * Parse Lun name to retrieve Volume name
	 *
	 * @param lunName LUN name
	 * @return Parsed volume name
	 */
	private String extractVolumeNameFromLunName(String lunName) {
		// Takes the name of the LUN path's parent directory, so "/vol/vol1/lun1" gives "vol1". A
		// name without a parent directory throws, and doSnapshot's outer catch handles it.
		return Paths.get(lunName).getParent().getFileName().toString();
	}
}
