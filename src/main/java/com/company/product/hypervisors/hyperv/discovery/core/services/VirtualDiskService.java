/*
 * Brings a discovered VM's disk list in line with what the Hyper-V host reports, and builds a
 * single disk record for a snapshot. update fills a uuid-keyed cache from the disks already on the
 * VM, refreshes or adds virtual disks and then physical pass-through disks, and stamps each with
 * the scan timestamp. Any disk left without that stamp is then removed. For a virtual disk,
 * collectOriginalDiskInfo follows the parent chain to the base disk. getSCSI and
 * getControllerByDiskId derive the SCSI address and controller label from the VM's resource
 * settings. The boolean result says whether the remaining disks make the VM supported.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.nakivo.nbr.controller.hyperv.utils.StringUtils;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import intel.management.wsman.core.model.hyperv.GetVirtualHardDiskSettingData;
import intel.management.wsman.core.model.hyperv.GetVirtualHardDiskState;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_DiskDrive;
import intel.management.wsman.core.model.hyperv.Msvm_ResourceAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_StorageAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualHardDiskSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualHardDiskState;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.services.HypervHostService;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Service to retrieve virtual disk information
 */
@Service("HypervVirtualDiskService")
public class VirtualDiskService {

	/**
	 * Discovery alerter used for all step-by-step logging and for errors that are swallowed in
	 * this class.
	 */
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	/**
	 * Collects disk information
	 */
	public boolean update(Msvm_ComputerSystem hypervVm, HypervDiscoveryItem di, VirtualMachine vm, DateTime timestamp) throws HypervException, HypervDiscoveryServiceException {
		// Starts as supported and is only ever cleared by the disk checks at the end.
		boolean vmSupported = true;

		// Cache disks to simplify searching in loop below
		Map<String, VirtualDisk> existingDisks = new HashMap<>(vm.getVirtualDisks().size());
		for (VirtualDisk disk : vm.getVirtualDisks()) {
			existingDisks.put(disk.getUuid(), disk);
		}

		// Virtual disks have to run before the removal loop below, because they stamp each disk
		// they see with timestamp.
		updateVirtualDisks(hypervVm, di, vm, timestamp, existingDisks);

		// Physical disks share the same cache and stamp, so a disk found by either pass survives
		// the removal step.
		updatePhysicalDisks(hypervVm, di, vm, timestamp, existingDisks);

		for (Iterator<VirtualDisk> iterator = vm.getVirtualDisks().iterator(); iterator.hasNext(); ) {
			VirtualDisk disk = iterator.next();
			// Remove disks that were not updated
			if (!disk.getUpdated().equals(timestamp)) {
				alerter.l7info(Options.prefixedBy(di), "hyperv.services.discovery.removing.disk", disk.getName(), disk.getFileName(), disk.isValid());
				iterator.remove();
			}
		}

		// VM is supported only with a valid disk, no shared disks and no physical disks unless they can be ignored
		boolean hasValidDisk = false;
		boolean hasSharedDisk = false;
		boolean hasPhysicalDisk = false;

		// The checks form an else-if chain, so a valid disk is never checked for shared or
		// physical. That is harmless because shared and physical disks are always stored as not
		// valid.
		for (VirtualDisk vd : vm.getVirtualDisks()) {
			if (vd.isValid()) {
				hasValidDisk = true;
			} else if (vd.isShared()) {
				hasSharedDisk = true;
			} else if (vd.isPhysical()) {
				hasPhysicalDisk = true;
			}

			// Once all three flags are set, no later disk can change the result.
			if (hasValidDisk && hasSharedDisk && hasPhysicalDisk) {
				break;
			}
		}

		// Example: one valid disk plus one physical disk gives false, unless
		// vm.canIgnorePhysicalDisk() is true. A VM whose only disk is shared gives false.
		if (!hasValidDisk || hasSharedDisk || (hasPhysicalDisk && !vm.canIgnorePhysicalDisk())) {
			vmSupported = false;
		}
		return vmSupported;
	}

	/**
	 * Updates collection of vhds for the VM
	 *
	 * @param hypervVm      VM to update
	 * @param di            Discovery item, used to prefix alerts
	 * @param vm            Discovered VM
	 * @param timestamp     Start of the scan
	 * @param existingDisks Existing disks, can be empty for fresh vm
	 */
	private void updateVirtualDisks(Msvm_ComputerSystem hypervVm, HypervDiscoveryItem di, VirtualMachine vm, DateTime timestamp, Map<String, VirtualDisk> existingDisks) throws HypervException, HypervDiscoveryServiceException {
		// Both lookup maps are built from the same resource list before the loop, so each storage
		// mapping only needs map lookups.
		List<Msvm_ResourceAllocationSettingData> resources = hypervVm.getResourceAllocationSettingData();

		Map<String, String> scsiMap = getSCSI(resources);
		Map<String, String> controllerByDiskId = getControllerByDiskId(resources);

		List<Msvm_StorageAllocationSettingData> storageMappings = hypervVm.getStorageAllocationSettingData();

		for (Msvm_StorageAllocationSettingData mapping : storageMappings) {
			alerter.l7info(Options.prefixedBy(di), "hyperv.services.disk.start", mapping.toString());
			// Only resource type 31 mappings are processed, and CD/DVD entries of that type are
			// skipped as well.
			if (mapping.getResourceType() != 31 || "Microsoft:Hyper-V:Virtual CD/DVD Disk".equals(mapping.getResourceSubType())) {
				alerter.l7info(Options.prefixedBy(di), "hyperv.services.disk.storage.skip", mapping.getCaption());
				continue;
			}
			String[] hostResource = mapping.getHostResource();
			// A mapping must name exactly one host resource. Anything else throws and aborts the
			// whole update, not just this disk.
			if (hostResource == null || hostResource.length != 1) {
				throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.disk.unknown.host.resource"));
			}

			Pair<GetVirtualHardDiskSettingData, GetVirtualHardDiskState> diskInfo = null;
			try {
				// Any failure while walking the parent chain is logged and treated as no info, so
				// one unreadable disk is skipped with a warning instead of failing the scan.
				diskInfo = collectOriginalDiskInfo(hypervVm, hostResource[0]);
			} catch (Throwable t) {
				alerter.error(t);
			}
			if (diskInfo == null) {
				alerter.l7warn(Options.prefixedBy(di), "hyperv.services.disk.ignoring", String.valueOf(hostResource[0]));
				continue;
			}
			GetVirtualHardDiskSettingData settingResponse = diskInfo.getOne();
			GetVirtualHardDiskState stateResponse = diskInfo.getTwo();

			Msvm_VirtualHardDiskSettingData diskSetting = settingResponse.getSettingData();
			Msvm_VirtualHardDiskState diskState = stateResponse.getState();

			// diskSetting describes the base of the chain, not the attached differencing file. So
			// the uuid, name, path and capacity recorded below are all the base disk's.
			String uuid = createDiskUuid(diskSetting);

			// Try to find already detected disk in list
			VirtualDisk existingDisk = existingDisks.get(uuid);

			if (existingDisk == null) {
				// Fall back to matching the disk by its path
				existingDisk = findDiskByPath(existingDisks.values(), diskSetting.getPath());
				if (existingDisk == null) {
					existingDisk = new VirtualDisk().setInstalledInVm(vm);
					vm.getVirtualDisks().add(existingDisk);
				}
			}
			boolean isSharedDisk = HypervUtils.isSharedDisk(diskSetting.getPath());
			String parentId = StringUtils.extractParentId(mapping.getParent());
			existingDisk
					.setName(diskSetting.getElementName())
					.setFileName(diskSetting.getPath())
					.setUuid(uuid)
					.setValid(!isSharedDisk)
					.setType(isSharedDisk ? VirtualDisk.TYPE.SHARED : VirtualDisk.TYPE.VIRTUAL)
					.setUpdated(timestamp)
					.setAllocatedInKb(diskState.getFileSize().divide(BigInteger.valueOf(1024)).longValue())
					.setCapacityInKb(diskSetting.getMaxInternalSize().divide(BigInteger.valueOf(1024)).longValue())
					.setScsiId(scsiMap.getOrDefault(mapping.getInstanceID().substring(0, mapping.getInstanceID().length() - 2), ""))
					.setController(controllerByDiskId.getOrDefault(parentId, ""));


			alerter.l7info("hyperv.services.disk.found", existingDisk.getName(), existingDisk.toString());
		}
	}

	/**
	 * Maps each type 17 drive's instance ID to a label of the form controller name, underscore,
	 * AddressOnParent. Type 6 controllers get a zero-based index appended in list order, for
	 * example "SCSI Controller" at index 1 with address 0 gives "SCSI Controller 1_0". Type 5
	 * controllers keep their bare element name. Collectors.toMap throws if two drives share an
	 * instance ID.
	 */
	private Map<String, String> getControllerByDiskId(List<Msvm_ResourceAllocationSettingData> resources) {
		List<Msvm_ResourceAllocationSettingData> virtualDisks = new ArrayList<>();
		Map<String, String> controllerNameById = new HashMap<>();
		int scsiIndex=0;

		for (Msvm_ResourceAllocationSettingData device : resources) {
			// Find controllers and collect virtual disks
			if (device.getResourceType() == 6) {
				// The index counts type 6 controllers only, so two of them become "<name> 0" and
				// "<name> 1".
				controllerNameById.put(device.getInstanceID(), device.getElementName() + " " + scsiIndex);
				scsiIndex++;
			} else if (device.getResourceType() == 5) {
				controllerNameById.put(device.getInstanceID(), device.getElementName());
			}
			if (device.getResourceType() == 17) {
				virtualDisks.add(device);
			}
		}
		return virtualDisks.stream().collect(Collectors.toMap(CIM_ResourceAllocationSettingData::getInstanceID, vd ->
				controllerNameById.get(StringUtils.extractParentId(vd.getParent())) + "_" + vd.getAddressOnParent())
		);
	}

	/**
	 * Returns scsi path for vd
	 */
	private Map<String, String> getSCSI(List<Msvm_ResourceAllocationSettingData> resources) {
		// A LinkedHashMap keeps controllers in resource-list order, and that order sets the
		// adapter number each one gets below.
		Map<String, List<String>> scsiControllers = new LinkedHashMap<>();
		Map<String, String> scsiMap = new HashMap<>();
		int hostAdapterID = 0;

		// Find all hard disk controllers and save them
		for (Msvm_ResourceAllocationSettingData device : resources) {
			if (device.getResourceType() == 5) {
				// Type 5 controllers are only counted. Their number is the first adapter number
				// handed to the type 6 and type 8 controllers.
				hostAdapterID++;
			} else if (device.getResourceType() == 6 || device.getResourceType() == 8) {
				scsiControllers.put(device.getInstanceID(), new ArrayList<>());
			}
		}

		// Collect disks inside known controllers
		for (Msvm_ResourceAllocationSettingData device : resources) {
			if (17 == device.getResourceType()) {
				String controller = StringUtils.extractParentId(device.getParent());
				// Drives whose parent is not a type 6 or type 8 controller get no SCSI id.
				if (scsiControllers.containsKey(controller)) {
					scsiControllers.get(controller).add(device.getInstanceID());
				}
			}
		}
		// Map disks to controllers and build scsiId path
		String scsiId = "";
		for (Map.Entry<String, List<String>> controller : scsiControllers.entrySet()) {
			for (int i = 0; i < controller.getValue().size(); i++) {
				// The id is adapter:0:0: followed by the fourth backslash-separated field of the
				// drive's instance ID. For example, with two type 5 controllers, a drive
				// "a\b\c\3\D" on the first tracked controller gets "2:0:0:3" under the key
				// "a\b\c\3".
				scsiId = hostAdapterID + ":0:0:" + controller.getValue().get(i).split("\\\\")[3];
				String deviceID = controller.getValue().get(i);
				scsiMap.put(deviceID.substring(0, deviceID.length() - 2), scsiId);
			}
			// Each tracked controller takes the next adapter number, even if it has no drives.
			hostAdapterID++;
		}
		return scsiMap;
	}

	/**
	 * Joins the virtual disk id and the file's base name without extension, for example "abc" and
	 * a path ending "disk1.vhdx" give "abc_disk1". The result is cut to at most 255 characters.
	 */
	private static String createDiskUuid(Msvm_VirtualHardDiskSettingData diskSetting) {
		String uuid = diskSetting.getVirtualDiskId() + "_" + FilenameUtils.getBaseName(diskSetting.getPath());

		return org.apache.commons.lang3.StringUtils.substring(uuid, 0, 255);
	}


	/**
	 * Updates physical disk information
	 *
	 * @param hypervVm      VM to update
	 * @param di            Discovery item, used to prefix alerts
	 * @param vm            Discovered VM
	 * @param timestamp     Start of the scan
	 * @param existingDisks Existing disks, can be empty for fresh vm
	 */
	private void updatePhysicalDisks(Msvm_ComputerSystem hypervVm, HypervDiscoveryItem di, VirtualMachine vm, DateTime timestamp, Map<String, VirtualDisk> existingDisks) throws HypervException, HypervDiscoveryServiceException {
		List<Msvm_ResourceAllocationSettingData> resources = hypervVm.getResourceAllocationSettingData();

		// Loaded lazily on the first qualifying resource and reused for the rest of this call.
		List<Msvm_DiskDrive> hostPhysicalDiskDrives = null;

		for (Msvm_ResourceAllocationSettingData resource : resources) {
			alerter.l7info(Options.prefixedBy(di), "hyperv.services.phy.disk.start", resource.toString());
			// Only type 17 resources with the physical disk drive subtype are handled here.
			// Virtual drives are covered through storage mappings in updateVirtualDisks.
			if (resource.getResourceType() != 17 || !"Microsoft:Hyper-V:Physical Disk Drive".equals(resource.getResourceSubType())) {
				alerter.l7info(Options.prefixedBy(di), "hyperv.services.phy.disk.resource.skip", resource.getCaption());
				continue;
			}
			String[] hostResource = resource.getHostResource();
			if (hostResource == null || hostResource.length != 1) {
				throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.phy.disk.unknown.host.resource"));
			}
			String wmiObjectPath = hostResource[0];
			alerter.l7info(Options.prefixedBy(di), "hyperv.services.phy.disk.wmi.path.parsing.start", wmiObjectPath);

			Map<String, String> pathAttributes = HypervUtils.parseWmiObjectPath(wmiObjectPath);

			String deviceId = pathAttributes.get("DeviceID");
			String systemName = pathAttributes.get("SystemName");

			// A host path without DeviceID or SystemName is logged and skipped instead of
			// throwing.
			if (deviceId == null) {
				alerter.l7info(Options.prefixedBy(di), "hyperv.services.phy.disk.wmi.path.parsing.no.device.id");
				continue;
			}

			if (systemName == null) {
				alerter.l7info(Options.prefixedBy(di), "hyperv.services.phy.disk.wmi.path.parsing.no.system.name");
				continue;
			}

			if (hostPhysicalDiskDrives == null) {
				// The drive list comes from the SystemName of the first qualifying resource, and
				// later resources are matched against that same list.
				HypervHostService hypervHostService = new HypervHostService(hypervVm.getConnection());
				hostPhysicalDiskDrives = hypervHostService.getDiskDrives(systemName);
			}

			Msvm_DiskDrive diskDrive = null;
			for (Msvm_DiskDrive drive : hostPhysicalDiskDrives) {
				// Device ids are compared ignoring case. A drive that is not on the host is
				// skipped, so it goes unstamped and is removed if it existed before.
				if (deviceId.equalsIgnoreCase(drive.getDeviceID())) {
					diskDrive = drive;
					break;
				}
			}
			if (diskDrive == null) {
				alerter.l7info(Options.prefixedBy(di), "hyperv.services.phy.disk.ignoring", deviceId);
				continue;
			}

			// The host's device id becomes the uuid, so physical entries share the cache map with
			// the virtual disk uuids.
			String uuid = diskDrive.getDeviceID();

			// Try to find already detected disk in list
			VirtualDisk existingDisk = existingDisks.get(uuid);

			if (existingDisk == null) {
				existingDisk = new VirtualDisk().setUuid(uuid).setInstalledInVm(vm);
				vm.getVirtualDisks().add(existingDisk);
			}
			existingDisk
					.setName(diskDrive.getElementName())
					.setFileName(diskDrive.getElementName())
					.setValid(false)
					.setType(VirtualDisk.TYPE.PHYSICAL)
					.setUpdated(timestamp)
					.setAllocatedInKb(0L)
					.setCapacityInKb(0L);
		}
	}

	/**
	 * Finds a disk by its file path.
	 *
	 * @param candidates list of candidates
	 * @param diskPath   path to disk
	 * @return disk
	 */
	private VirtualDisk findDiskByPath(Collection<VirtualDisk> candidates, String diskPath) {
		// Matching is exact and case-sensitive. A null path, or no matching candidate, returns
		// null.
		VirtualDisk existingDisk = null;
		if (diskPath != null) {
			for (VirtualDisk candidateDisk : candidates) {
				if (diskPath.equals(candidateDisk.getFileName())) {
					existingDisk = candidateDisk;
					break;
				}
			}
		}
		return existingDisk;
	}

	/**
	 * Returns a pair of virtual disk data
	 * First is non-differential disk
	 * Second is non-differential disk state
	 *
	 * @param hypervVm VM to update
	 * @param fullPath full path to the original disk
	 */
	private Pair<GetVirtualHardDiskSettingData, GetVirtualHardDiskState> collectOriginalDiskInfo(Msvm_ComputerSystem hypervVm, String fullPath) throws HypervException, HypervDiscoveryServiceException {
		GetVirtualHardDiskSettingData settingResponse = null;
		GetVirtualHardDiskState stateResponse = null;

		boolean found = false;

		// The cycle looks for original disk info using differential disk path passed as parameter.
		// The search ends if original disk is found
		while (!found) {
			settingResponse = hypervVm.getVirtualHardDiskSettingData(fullPath);
			// A non-zero return value from either host call throws, carrying the code in the
			// message.
			if (settingResponse.getReturnValue() != 0) {
				throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.disk.error.disk1", settingResponse.getReturnValue()));
			}
			String parentPath = settingResponse.getSettingData().getParentPath();
			if (parentPath == null || parentPath.isEmpty()) {
				stateResponse = hypervVm.getVirtualHardDiskState(fullPath);
				if (stateResponse.getReturnValue() != 0) {
					throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.disk.error.disk2", stateResponse.getReturnValue()));
				}
				found = true;
			} else {
				fullPath = parentPath;
			}
		}
		return new ImmutablePair<>(settingResponse, stateResponse);
	}

	/**
	 * @param snapshot Snapshot
	 * @param mapping  Storage allocation information
	 * @return disk
	 */
	public Disk getDiskInfo(Msvm_VirtualSystemSettingData snapshot, Msvm_StorageAllocationSettingData mapping) throws HypervDiscoveryServiceException, HypervException {
		// Unlike update, this reads only the attached file and does not follow its parent chain.
		String[] hostResource = mapping.getHostResource();
		alerter.l7info("hyperv.services.disk.start", mapping.toString());
		// The host resource count is checked before the type filter, so even a skippable mapping
		// with a bad host resource throws.
		if (hostResource == null || hostResource.length != 1) {
			throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.disk.unknown.host.resource"));
		}
		if (mapping.getResourceType() != 31 || "Microsoft:Hyper-V:Virtual CD/DVD Disk".equals(mapping.getResourceSubType())) {
			alerter.l7info("hyperv.services.disk.storage.skip", mapping.getCaption());
			// Mappings that are not disks return null, so callers must expect null.
			return null;
		}
		String fullPath = hostResource[0];
		GetVirtualHardDiskSettingData settingResponse = snapshot.getVirtualHardDiskSettingData(fullPath);
		if (settingResponse.getReturnValue() != 0) {
			throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.disk.error.disk1", settingResponse.getReturnValue()));
		}
		Msvm_VirtualHardDiskSettingData diskSetting = settingResponse.getSettingData();

		String uuid = diskSetting.getInstanceID();
		Disk disk = new Disk()
				.setIdentifier(uuid)
				.setName(diskSetting.getElementName())
				.setStorageVid(null)
				.setStoragePath(FilenameUtils.getFullPath(diskSetting.getPath()))
				.setCapacityInKb(diskSetting.getMaxInternalSize().divide(BigInteger.valueOf(1024)).longValue());

		return disk;
	}

}
