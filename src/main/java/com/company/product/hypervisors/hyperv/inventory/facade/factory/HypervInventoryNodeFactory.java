/*
 * Builds inventory node DTOs from discovered Hyper-V model objects: discovery items, clusters,
 * hosts, networks, VMs, virtual disks, NICs and paths. Each overloaded create copies common fields
 * such as vid, name, accessibility and replicability, plus fields specific to its type. Several
 * also fetch extra data through the injected services: cluster hosts, the transporter id on a
 * host, the proxy transporter and the replication origin of a VM. When one of these lookups
 * throws, the error goes to the inherited alerter and the node is still returned with a default in
 * place of that data. The VM create, when extended info is requested, calls the disk and NIC
 * creates for each child object.
 */
package com.company.product.hypervisors.hyperv.inventory.facade.factory;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.hyperv.inventory.model.HypervClusterNodeDto;
import com.company.product.api.hypervisors.hyperv.inventory.model.HypervDiscoveryItemNodeDto;
import com.company.product.api.hypervisors.hyperv.inventory.model.HypervHostExtendedNodeInfo;
import com.company.product.api.hypervisors.hyperv.inventory.model.HypervHostNodeDto;
import com.company.product.api.hypervisors.hyperv.inventory.model.HypervPathNodeDto;
import com.company.product.api.hypervisors.hyperv.inventory.model.NetworkNodeDto;
import com.company.product.api.hypervisors.hyperv.inventory.model.OriginalInfoDto;
import com.company.product.api.hypervisors.hyperv.inventory.model.VirtualDiskNode;
import com.company.product.api.hypervisors.hyperv.inventory.model.VirtualMachineExtendedNodeInfo;
import com.company.product.api.hypervisors.hyperv.inventory.model.VirtualMachineNodeDto;
import com.company.product.api.hypervisors.hyperv.inventory.model.VirtualNicNode;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.ProxyTransporterNodeInfo;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.transporter.core.HypervTransporterHostService;
import com.company.product.hypervisors.hyperv.transporter.core.HypervTransporterHostServiceException;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.licensing.utils.LicensingUtils;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HypervInventoryNodeFactory extends AbstractInventoryNodeFactory {
	@Autowired
	private HypervTransporterHostService hypervTransporterHostService;
	@Autowired
	private HostService hostService;
	@Autowired
	private JobService jobService;
	@Autowired
	private GenericResolver gr;

	/**
	 * The fillInExtendedInfo flag is ignored here; a discovery item node is always replicable and
	 * carries zero flags.
	 */
	protected InventoryNode create(HypervDiscoveryItem discoveryItem, boolean fillInExtendedInfo) {
		return new HypervDiscoveryItemNodeDto().setIdentifier(discoveryItem.getId()).setVid(InventoryTypeService.toVid(discoveryItem))
				.setName(discoveryItem.getName()).setAccessible(discoveryItem.isAccessible()).setReplicable(true).setFlags(0L);
	}

	/**
	 * The cluster memory size is the largest memory size of any host in the cluster. For example,
	 * hosts with 16 GB and 64 GB give 64 GB. With no hosts, or if the host lookup throws, the
	 * value stays 0.
	 */
	protected InventoryNode create(HypervCluster cluster, boolean fillInExtendedInfo) {
		long largestMemorySize = 0;
		try {
			List<HypervHost> hosts = hostService.getByCluster(cluster);
			for (HypervHost host : hosts) {
				if (largestMemorySize < host.getMemorySize()) {
					largestMemorySize = host.getMemorySize();
				}
			}
		} catch (HypervDiscoveryServiceException e) {
			// The alerter is inherited from AbstractInventoryNodeFactory; reporting here lets the
			// node still be built with whatever memory total was reached.
			alerter.error(e);
		}
		TransporterHost proxyTransporter = null;
		// Any exception is caught, so a failed proxy lookup leaves proxyTransporter null and the
		// node gets no proxy info.
		try {
			proxyTransporter = HypervUtils.getProxyTransporter(gr, cluster);
		} catch (Exception e) {
			alerter.error(e);
		}

		// Unlike the host, the cluster node gets fixed flags of 0 and ignores fillInExtendedInfo.
		return new HypervClusterNodeDto(cluster.getHwVersion(), largestMemorySize).setProxyTransporterNodeInfo(createProxyTransporterNodeInfo(proxyTransporter))
				.setIdentifier(cluster.getId()).setVid(InventoryTypeService.toVid(cluster)).setName(cluster.getName()).setAccessible(cluster.isAccessible())
				.setReplicable(true).setFlags(0L);
	}

	protected InventoryNode create(HypervHost host, boolean fillInExtendedInfo) {
		String transporterVid = null;
		try {
			// A null id means no transporter runs on this host, so transporterVid stays null in
			// the node.
			Long transporterHostId = hypervTransporterHostService.getTransporterIdOnHypervHost(host);
			if (transporterHostId != null)
				transporterVid = InventoryTypeService.toVid(ResourceConstants.TYPE.TRANSPORTER, transporterHostId);
		} catch (HypervTransporterHostServiceException e) {
			alerter.error(e);
		}

		HypervHostNodeDto node = new HypervHostNodeDto(host.getVersion(), host.getHwVersion(), host.isRTCSupport(), host.getLicensedUnitIdentifier().toUuid(), host.getSocketCount(), transporterVid,
				host.getMemorySize());

		try {
			// The proxy lookup sits in its own try, so its failure does not drop the transporter
			// vid found above.
			TransporterHost proxyTransporter = HypervUtils.getProxyTransporter(gr, host);
			node.setProxyTransporterNodeInfo(createProxyTransporterNodeInfo(proxyTransporter));
		} catch (Exception e) {
			alerter.error(e);
		}

		// The host's extended info holds only the core count.
		if (fillInExtendedInfo) node.setExtendedInfo(new HypervHostExtendedNodeInfo(host.getCoreCount()));
		// Flags come from the host itself, whereas cluster and discovery item nodes use 0.
		return node.setIdentifier(host.getId()).setVid(InventoryTypeService.toVid(host)).setName(host.getName()).setAccessible(host.isAccessible()).setReplicable(true)
				.setFlags(host.getFlags());
	}

	protected InventoryNode create(Network network, boolean fillInExtendedInfo) {
		NetworkNodeDto node = new NetworkNodeDto();

		// The parent is cast to Identifiable only to read its name; a network with no parent
		// leaves parentName unset.
		if (network.getParent() != null)
			node.setParentName(((Identifiable) network.getParent()).getName());

		// Network nodes are never replicable and get no flags.
		return node.setIdentifier(network.getId()).setVid(InventoryTypeService.toVid(network)).setName(network.getName()).setSubType(InventoryTypeService.getSubType(network))
				.setAccessible(network.isAccessible()).setReplicable(false);
	}

	protected InventoryNode create(VirtualMachine vm, boolean fillInExtendedInfo) {
		boolean isReplicatedFromBackupObject = false;
		try {
			// The backup-origin check runs only for replicas; for other VMs, or if the job lookup
			// throws, the flag stays false.
			if (vm.isReplica()) {
				isReplicatedFromBackupObject = jobService.isReplicatedFromBackupObject(vm);
			}
		} catch (Exception err) {
			alerter.error(err);
		}

		Set<String> lids = LicensingUtils.collectLidSet(vm.getLicensedUnitIdentifiers());
		VirtualMachineNodeDto node = new VirtualMachineNodeDto(vm.getPowerState().toString(), InventoryTypeService.toVid(vm.getHost()), vm.getHost().getLicensedUnitIdentifier().toUuid(),
				vm.getHost().getSocketCount(), lids, vm.hasSharedDisk(), vm.hasPhysicalDisk(), vm.isWindowsPlatform(), vm.getReplicationState().toString(), isReplicatedFromBackupObject,
				vm.getOsType().name(), vm.getVmGeneration());
		node.setIsReplica(vm.isReplica());
		// Replicability follows whether the VM is supported, not a fixed true as for hosts.
		node.setIdentifier(vm.getId()).setVid(InventoryTypeService.toVid(vm)).setName(vm.getName()).setAccessible(vm.isAccessible()).setReplicable(vm.getSupported())
				.setFlags(vm.getFlags());

		try {
			TransporterHost proxyTransporter = HypervUtils.getProxyTransporter(gr, vm);
			node.setProxyTransporterNodeInfo(createProxyTransporterNodeInfo(proxyTransporter));
		} catch (Exception e) {
			alerter.error(e);
		}

		if (fillInExtendedInfo) {
			// The size is first set to 0 and then overwritten at the end of the disk loop.
			long size = 0;
			VirtualMachineExtendedNodeInfo info = new VirtualMachineExtendedNodeInfo().setStorageVid(null).setHwUuid(vm.getBiosGuid()).setVersion(vm.getHwVersion()).setCpu(vm.getCoreCount())
					.setMemorySize(vm.getMemorySize()).setSize(size);

			VirtualDiskNode[] disks;
			VirtualNicNode[] nics;
			// The arrays are attached to info while still empty; the loops below fill the same
			// array objects, so info sees the filled entries.
			info.setDisks(disks = new VirtualDiskNode[vm.getVirtualDisks().size()]).setNics(nics = new VirtualNicNode[vm.getVirtualNics().size()]);
			info.setHostVid(InventoryTypeService.toVid(vm.getHost())).setStoragePath(vm.getConfigLocation()).setIsRTCSupport(vm.getHost().isRTCSupport())
					.setIsNativeAppAwareModeSupport(vm.isNativeAppAwareModeSupport());

			// VM size is the sum of the allocated space of its disks
			List<VirtualDisk> virtualDisks = vm.getVirtualDisks();
			// Index i keeps disks[i] aligned with the i-th VirtualDisk. For example, disks
			// allocated at 1048576 KB and 524288 KB give a size of 1572864 KB.
			for (int i = 0; i < virtualDisks.size(); ++i) {
				VirtualDisk disk = virtualDisks.get(i);
				// The cast holds because create(VirtualDisk, ...) builds a VirtualDiskNode.
				disks[i] = (VirtualDiskNode) create(disk, false);
				size += disk.getAllocatedInKb();
			}
			info.setSize(size);

			List<VirtualNic> virtualNics = vm.getVirtualNics();
			for (int i = 0; i < virtualNics.size(); ++i) {
				VirtualNic nic = virtualNics.get(i);
				// The cast holds because create(VirtualNic, ...) builds a VirtualNicNode; no size
				// is added for NICs.
				nics[i] = (VirtualNicNode) create(nic, false);
			}

			// Original info is optional and copied only when present; the three differential
			// tracking settings are stored by their enum names.
			if (vm.getOriginalInfo() != null) {
				OriginalInfoDto originalInfoDto = new OriginalInfoDto(vm.getOriginalInfo().getId(), vm.getOriginalInfo().getVid(), vm.getOriginalInfo().getName(),
						vm.getOriginalInfo().getLuVid(), vm.getOriginalInfo().getStoragePath(), vm.getOriginalInfo().getDifferentialTrackingMode().name(),
						vm.getOriginalInfo().getDifferentialTrackingFallbackMode().name(), vm.getOriginalInfo().getDifferentialTrackingFallbackBehavior().name());
				info.setOriginalInfo(originalInfoDto);
			}
			// Without extended info the node carries only the basic VM fields and any proxy info.
			node.setExtendedInfo(info);
		}
		return node;
	}

	/**
	 * The storage path is the directory part of the disk file name, e.g. C:\VMs\a.vhdx gives
	 * C:\VMs. Validity drives both canBeProcessed and replicable, and accessibility comes from the
	 * VM the disk is installed in.
	 */
	protected InventoryNode create(VirtualDisk virtualDisk, boolean fillInExtendedInfo) {
		return new VirtualDiskNode(virtualDisk.isShared(), virtualDisk.isPhysical()).setDiskIdentifier(virtualDisk.getDiskIdentifier()).setCapacity(virtualDisk.getCapacityInKb())
				.setAllocated(virtualDisk.getAllocatedInKb()).setCanBeProcessed(virtualDisk.isValid()).setStorageVid(null)
				.setStoragePath(FilenameUtils.getFullPathNoEndSeparator(virtualDisk.getFileName())).setIdentifier(virtualDisk.getId()).setVid(InventoryTypeService.toVid(virtualDisk))
				.setName(virtualDisk.getName()).setAccessible(virtualDisk.getInstalledInVm().isAccessible()).setReplicable(virtualDisk.isValid());
	}

	/**
	 * A NIC with no network gets a null network vid. Accessibility is taken from the VM holding
	 * the NIC, and the NIC is always replicable.
	 */
	protected InventoryNode create(VirtualNic virtualNic, boolean fillInExtendedInfo) {
		return new VirtualNicNode().setNicIdentifier(virtualNic.getNicIdentifier()).setCanBeProcessed(true)
				.setNetworkVid(virtualNic.getNetwork() == null ? null : InventoryTypeService.toVid(virtualNic.getNetwork())).setIdentifier(virtualNic.getId())
				.setVid(InventoryTypeService.toVid(virtualNic)).setName(virtualNic.getName()).setAccessible(virtualNic.getInstalledInVm().isAccessible()).setReplicable(true);
	}

	/**
	 * Path nodes get only vid, name, accessibility and replicability; no identifier or flags are
	 * set.
	 */
	protected InventoryNode create(Path path, boolean fillInExtendedInfo) {
		return new HypervPathNodeDto()
				.setVid(InventoryTypeService.toVid(path))
				.setName(path.getName())
				.setAccessible(path.isAccessible())
				.setReplicable(true);
	}

	/**
	 * Maps a proxy transporter to node info, so a null transporter, as left by a failed or empty
	 * lookup, yields null. Otherwise only the vid, transporter type and name vary; the remaining
	 * arguments are fixed.
	 */
	private ProxyTransporterNodeInfo createProxyTransporterNodeInfo(TransporterHost transporterHost) {
		if (transporterHost == null)
			return null;

		return new ProxyTransporterNodeInfo(InventoryTypeService.toVid(transporterHost), ApiConstants.TYPE.TRANSPORTER, null, null, false, transporterHost.getName(), true);
	}
}
