/*
 * Brings a VM's VirtualDisk records into line with the disks listed in a Proxmox VM config. update
 * indexes the VM's current disks by uuid and passes them to updateVirtualDisks. That method skips
 * cdrom media and disks whose storage has no record on the VM's host, and stamps every other disk
 * with the run timestamp, creating records as needed. Disks left without that stamp are then
 * dropped from the VM. The result tells whether any valid disk remains, and storage is resolved
 * through StorageService.getByUuid for the VM's host.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.libs.proxmox.exception.ProxmoxException;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("ProxmoxVirtualDiskService")
public class VirtualDiskService {

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	@Autowired
	private StorageService storageService;

	@Autowired
	private GenericResolver gr;

	/**
	 * The timestamp must differ from the one stored by earlier runs, since only disks stamped with
	 * it survive. Returns false when no valid disk remains, including when the VM ends with no
	 * disks.
	 */
	public boolean update(VirtualMachineConfig proxmoxVm, ProxmoxDiscoveryItem di, VirtualMachine vm,
			DateTime timestamp) throws ProxmoxException, ProxmoxDiscoveryServiceException {
		boolean vmSupported = true;

		// Disks that share a uuid collapse to the last one put, so only that object is updated and
		// the others are removed below.
		Map<String, VirtualDisk> existingDisks = new HashMap<>(vm.getVirtualDisks().size());

		for (VirtualDisk disk : vm.getVirtualDisks()) {
			existingDisks.put(disk.getUuid(), disk);
		}

		updateVirtualDisks(proxmoxVm, di, vm, timestamp, existingDisks);

		Iterator<VirtualDisk> iterator = vm.getVirtualDisks().iterator();

		while (iterator.hasNext()) {
			VirtualDisk disk = iterator.next();

			// Disks absent from the config, on cdrom media, or without a known storage still carry
			// an older timestamp and are dropped here.
			if (!disk.getUpdated().equals(timestamp)) {
				alerter.l7info(
					Options.prefixedBy(di),
					"proxmox.services.discovery.removing.disk",
					disk.getName(),
					disk.getUuid(),
					disk.isValid()
				);

				iterator.remove();
			}
		}

		// vm is not supported when there are no valid disks
		boolean hasValidDisk = false;

		for (VirtualDisk vd : vm.getVirtualDisks()) {
			if (vd.isValid()) {
				hasValidDisk = true;
				break;
			}
		}

		// Two disks of size 0 leave hasValidDisk false, so the VM is reported unsupported even
		// though its disks are kept.
		if(hasValidDisk == false) {
			vmSupported = false;
		}

		return vmSupported;
	}

	private void updateVirtualDisks(VirtualMachineConfig proxmoxVmConfig, ProxmoxDiscoveryItem di, VirtualMachine vm,
			DateTime timestamp, Map<String, VirtualDisk> existingDisks) throws ProxmoxDiscoveryServiceException {
		for (com.company.product.libs.proxmox.model.VirtualDisk disk : proxmoxVmConfig.getDisks()) {
			alerter.l7info(
				Options.prefixedBy(di),
				"proxmox.services.disk.start",
				disk.toString()
			);

			if (!this.isSupported(disk)) {
				alerter.l7info(
					Options.prefixedBy(di),
					"proxmox.services.disk.storage.skip",
					disk.getUuid()
				);

				continue;
			}

			// Storage lookup is scoped to the VM's current host, so a disk on storage known only
			// to another host is skipped.
			ProxmoxStorage storage = this.getStorage(vm.getHost(), disk);

			if (storage == null) {
				// no storage found on this host for the disk
				alerter.l7info(
					Options.prefixedBy(di),
					"proxmox.services.disk.storage.skip1",
					disk.getUuid()
				);

				continue;
			}

			String uuid = disk.getUuid();

			// see if vm already has the disk
			VirtualDisk existingDisk = existingDisks.get(uuid);

			// if it doesnt, create new one
			if (existingDisk == null) {
				// The new disk goes into both the VM and the map, so a uuid repeated later in the
				// same config updates this object instead of adding another.
				existingDisk = new VirtualDisk().setInstalledInVm(vm);
				vm.getVirtualDisks().add(existingDisk);
				existingDisks.put(uuid, existingDisk);
			}

			existingDisk
				.setName(disk.getName())
				.setUuid(uuid)
				.setValid(disk.getSize() != null && disk.getSize() > 0) // assume size is KiB
				.setStorage(storage)
				.setUpdated(timestamp)
				.setAllocatedInKb((long) CommonConstants.NO_DATA)	// KiB
				.setCapacityInKb(disk.getSize());			// KiB

			alerter.l7info(
				"proxmox.services.disk.found",
				existingDisk.getName(),
				existingDisk.toString()
			);
		}
	}

	/**
	 * Only the media value "cdrom" is rejected; a disk with no media set counts as supported.
	 */
	boolean isSupported(com.company.product.libs.proxmox.model.VirtualDisk disk) {
		return (disk.getMedia() == null || !disk.getMedia().equals("cdrom"));
	}

	private ProxmoxStorage getStorage(ProxmoxHost host, com.company.product.libs.proxmox.model.VirtualDisk disk)
			throws ProxmoxDiscoveryServiceException {
		ProxmoxStorage proxmoxStorage = null;

		if(disk.getStorage() != null && disk.getStorage().isEmpty() == false) {
			// A storage value "s1:disk-a" yields "s1"; without a colon the whole value is used as
			// the storage uuid.
			String storageUuid = StringUtils.substringBefore(disk.getStorage(), ":");
			List<ProxmoxStorage> storages = storageService.getByUuid(host, storageUuid);
			// When several records match, the first one the resolver returns is used.
			proxmoxStorage = storages.isEmpty() ? null : storages.get(0);
		}

		return proxmoxStorage;
	}

	/**
	 * Returns every disk record that points at this storage, regardless of VM or host.
	 */
	public List<VirtualDisk> getDisksOnStorage(ProxmoxStorage storage) throws ProxmoxDiscoveryServiceException {
		try {
			return this.gr.getMultipleByAttribute(VirtualDisk.class, null, "storage", storage);
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}
}
