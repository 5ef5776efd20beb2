/*
 * Converts Proxmox discovery model objects (discovery items, clusters, hosts, storages, networks,
 * pools, VMs, disks and NICs) into inventory node DTOs, with one overloaded create per model type.
 * Each overload builds the type-specific DTO and then fills the shared fields through chained
 * setters: identifier, a vid from InventoryTypeService, name, accessibility and a replicable flag.
 * The cluster and host overloads query injected services for extra data, send lookup failures to
 * the inherited alerter, and still return a node. When extended info is requested, the VM overload
 * calls the disk and NIC overloads to fill its arrays and sums the disks' allocated sizes.
 */
package com.company.product.hypervisors.proxmox.inventory.facade.factory;

import com.company.product.api.hypervisors.proxmox.inventory.model.NetworkNodeDto;
import com.company.product.api.hypervisors.proxmox.inventory.model.ProxmoxClusterNodeDto;
import com.company.product.api.hypervisors.proxmox.inventory.model.ProxmoxDiscoveryItemNodeDto;
import com.company.product.api.hypervisors.proxmox.inventory.model.ProxmoxHostExtendedNodeInfo;
import com.company.product.api.hypervisors.proxmox.inventory.model.ProxmoxHostNodeDto;
import com.company.product.api.hypervisors.proxmox.inventory.model.ProxmoxPoolNodeDto;
import com.company.product.api.hypervisors.proxmox.inventory.model.ProxmoxStorageNodeDto;
import com.company.product.api.hypervisors.proxmox.inventory.model.VirtualDiskNode;
import com.company.product.api.hypervisors.proxmox.inventory.model.VirtualMachineExtendedNodeInfo;
import com.company.product.api.hypervisors.proxmox.inventory.model.VirtualMachineNodeDto;
import com.company.product.api.hypervisors.proxmox.inventory.model.VirtualNicNode;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.Network;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
import com.company.product.hypervisors.proxmox.transporter.core.ProxmoxTransporterHostService;
import com.company.product.hypervisors.proxmox.transporter.core.ProxmoxTransporterHostServiceException;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;
import com.company.product.services.licensing.utils.LicensingUtils;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProxmoxInventoryNodeFactory extends AbstractInventoryNodeFactory {

    /**
     * Used only by the host overload, to find the transporter that runs on a given Proxmox host.
     */
    @Autowired
    private ProxmoxTransporterHostService proxmoxTransporterHostService;

    /**
     * Used only by the cluster overload, to list the hosts of a cluster so their memory can be
     * compared.
     */
    @Autowired
    private HostService hostService;

    /**
     * The fillInExtendedInfo argument is ignored; a discovery item node is always marked
     * replicable and gets zero flags.
     */
    protected InventoryNode create(ProxmoxDiscoveryItem discoveryItem, boolean fillInExtendedInfo) {
        return new ProxmoxDiscoveryItemNodeDto()
                .setIdentifier(discoveryItem.getId())
                .setVid(InventoryTypeService.toVid(discoveryItem))
                .setName(discoveryItem.getName())
                .setAccessible(discoveryItem.isAccessible())
                .setReplicable(true)
                .setFlags(0L);
    }

    /**
     * The cluster node carries the largest memory size among its hosts, for example 128 for hosts
     * with 64 and 128; it is 0 when the cluster has no hosts or the host lookup throws.
     */
    protected InventoryNode create(ProxmoxCluster cluster, boolean fillInExtendedInfo) {
        long largestMemorySize = 0;

        try {
            List<ProxmoxHost> hosts = hostService.getByCluster(cluster);
            for (ProxmoxHost host : hosts) {
                if (largestMemorySize < host.getMemorySize()) {
                    largestMemorySize = host.getMemorySize();
                }
            }
        } catch (ProxmoxDiscoveryServiceException e) {
            // The failure is reported rather than rethrown, so the node is still built, just with
            // whatever maximum was reached (0 if the lookup itself failed).
            alerter.error(e);
        }

        return new ProxmoxClusterNodeDto(cluster.getHwVersion(), largestMemorySize)
                .setIdentifier(cluster.getId())
                .setVid(InventoryTypeService.toVid(cluster))
                .setName(cluster.getName())
                .setAccessible(cluster.isAccessible())
                .setReplicable(true)
                .setFlags(0L);
    }

    /**
     * The transporter vid stays null when no transporter is registered on the host or the lookup
     * fails; extended info, holding only the core count, is attached only when requested.
     */
    protected InventoryNode create(ProxmoxHost host, final boolean fillInExtendedInfo) {
        String transporterVid = null;
        try {
            Long transporterHostId = proxmoxTransporterHostService.getTransporterIdOnProxmoxHost(host);
            if (transporterHostId != null) {
                transporterVid = InventoryTypeService.toVid(ResourceConstants.TYPE.TRANSPORTER, transporterHostId);
            }
        } catch (ProxmoxTransporterHostServiceException e) {
            alerter.error(e);
        }

        // The host's licensed unit identifier must be non-null here, because it is converted to a
        // UUID without a check.
        ProxmoxHostNodeDto node = new ProxmoxHostNodeDto(host.getVersion(), host.getHwVersion(),
                host.getLicensedUnitIdentifier().toUuid(), host.getSocketCount(), transporterVid, host.getMemorySize());
        if (fillInExtendedInfo) {
            node.setExtendedInfo(new ProxmoxHostExtendedNodeInfo(host.getCoreCount()));
        }

        return node
                .setIdentifier(host.getId())
                .setVid(InventoryTypeService.toVid(host))
                .setName(host.getName())
                .setAccessible(host.isAccessible())
                .setReplicable(true);
    }

    /**
     * The storage node is never replicable, takes its subtype from the storage's own type, and is
     * disabled whenever ProxmoxUtils does not recognise the storage as supported.
     */
    protected InventoryNode create(ProxmoxStorage storage, boolean fillInExtendedInfo) {
        return new ProxmoxStorageNodeDto(storage.getFreeSpace(), storage.getCapacity())
                .setSnapshotSupported(storage.isSnapshotSupported())
                .setSnapshotSupportedForTpmDisk(storage.isSnapshotSupportedForTpmDisk())
                .setIdentifier(storage.getId())
                .setVid(InventoryTypeService.toVid(storage))
                .setName(storage.getName())
                .setSubType(storage.getType())
                .setReplicable(false)
                .setAccessible(storage.isAccessible())
                .setDisabled(!ProxmoxUtils.isSupportedStorage(storage));
    }

    protected InventoryNode create(Network network, boolean fillInExtendedInfo) {
        NetworkNodeDto node = new NetworkNodeDto();

        // The parent is cast to Identifiable to read its name, so any non-null parent must
        // implement that interface or the cast fails.
        if (network.getParent() != null) {
            node.setParentName(((Identifiable) network.getParent()).getName());
        }

        return node
                .setIdentifier(network.getId())
                .setVid(InventoryTypeService.toVid(network))
                .setName(network.getName())
                .setSubType(InventoryTypeService.getSubType(network))
                .setAccessible(network.isAccessible())
                .setReplicable(false);
    }

    protected InventoryNode create(ProxmoxPool pool, boolean fillInExtendedInfo) {
        return new ProxmoxPoolNodeDto()
                .setIdentifier(pool.getId())
                .setVid(InventoryTypeService.toVid(pool))
                .setName(pool.getName())
                .setSubType(InventoryTypeService.getSubType(pool))
                .setAccessible(pool.isAccessible())
                .setReplicable(false);
    }

    /**
     * A VM node needs a non-null host, since the host's vid, licence UUID and socket count are
     * read without null checks; replicability comes from the VM's supported flag rather than being
     * fixed.
     */
    protected InventoryNode create(VirtualMachine vm, boolean fillInExtendedInfo) {
        // Collapses the VM's licensed unit identifiers into a set of strings for the node's
        // licence data.
        Set<String> lids = LicensingUtils.collectLidSet(vm.getLicensedUnitIdentifiers());
        VirtualMachineNodeDto node = new VirtualMachineNodeDto(
                vm.getPowerState().toString(), InventoryTypeService.toVid(vm.getHost()), vm.getHost().getLicensedUnitIdentifier().toUuid(),
                vm.getHost().getSocketCount(), lids, vm.isWindowsPlatform(), vm.getReplicationState().toString(),
                vm.getOsType().name(), vm.getIsTemplate(), null
        );
        node.setIsReplica(vm.isReplica()).setSubType(InventoryTypeService.getSubType(vm));
        node.setIdentifier(vm.getId())
                .setVid(InventoryTypeService.toVid(vm))
                .setName(vm.getName())
                .setAccessible(vm.isAccessible())
                .setReplicable(vm.getSupported())
                .setFlags(0L);

        if (fillInExtendedInfo) {
            // Size starts at 0 and is written again after the disk loop, because setSize received
            // the value, not a reference to this local.
            long size = 0;
            VirtualMachineExtendedNodeInfo info = 
                    new VirtualMachineExtendedNodeInfo()
                            .setStorageVid(null)
                            .setHwUuid(vm.getUuid())
                            .setVersion(1L)
                            .setCpu(vm.getCoreCount())
                            .setMemorySize(vm.getMemorySize())
                            .setSize(size);

            // The arrays are sized from the same lists that are walked below, so index i in each
            // loop lines up with the i-th disk or NIC.
            info.setDisks(new VirtualDiskNode[vm.getVirtualDisks().size()])
                    .setNics(new VirtualNicNode[vm.getVirtualNics().size()]);
            info.setHostVid(InventoryTypeService.toVid(vm.getHost()))
                    .setIsNativeAppAwareModeSupport(false);

            List<VirtualDisk> virtualDisks = vm.getVirtualDisks();
            for (int i = 0; i < virtualDisks.size(); i++) {
                VirtualDisk disk = virtualDisks.get(i);
                // Disks are built without extended info, and the cast holds because the disk
                // overload always returns a VirtualDiskNode.
                info.getDisks()[i] = (VirtualDiskNode) create(disk, false);
                // The VM size is the sum of allocated KB over its disks; for example, disks of
                // 1048576 and 524288 give 1572864.
                size += disk.getAllocatedInKb();
            }

            info.setSize(size);

            List<VirtualNic> virtualNics = vm.getVirtualNics();
            for (int i = 0; i < virtualNics.size(); i++) {
                VirtualNic nic = virtualNics.get(i);
                // The cast holds because the NIC overload always returns a VirtualNicNode.
                info.getNics()[i] = (VirtualNicNode) create(nic, false);
            }

            node.setExtendedInfo(info);
        }

        return node;
    }

    /**
     * A disk's processability and replicability both follow its validity; accessibility is taken
     * from the VM it is installed in, so that VM and the disk's storage must be non-null.
     */
    protected InventoryNode create(VirtualDisk virtualDisk, boolean fillInExtendedInfo) {
        return new VirtualDiskNode(false, false)
                .setDiskIdentifier(virtualDisk.getDiskIdentifier())
                .setCapacity(virtualDisk.getCapacityInKb())
                .setAllocated(virtualDisk.getAllocatedInKb())
                .setCanBeProcessed(virtualDisk.isValid())
                .setStorageVid(InventoryTypeService.toVid(virtualDisk.getStorage()))
                .setIdentifier(virtualDisk.getId())
                .setVid(InventoryTypeService.toVid(virtualDisk))
                .setName(virtualDisk.getName())
                .setAccessible(virtualDisk.getInstalledInVm().isAccessible())
                .setReplicable(virtualDisk.isValid());
    }

    /**
     * A NIC is always processable and replicable; its network vid is null when the NIC has no
     * network, and its accessibility comes from the owning VM.
     */
    protected InventoryNode create(VirtualNic virtualNic, boolean fillInExtendedInfo) {
        return new VirtualNicNode()
                .setNicIdentifier(virtualNic.getNicIdentifier())
                .setCanBeProcessed(true)
                .setNetworkVid(virtualNic.getNetwork() == null ? null : InventoryTypeService.toVid(virtualNic.getNetwork()))
                .setIdentifier(virtualNic.getId())
                .setVid(InventoryTypeService.toVid(virtualNic))
                .setName(virtualNic.getName())
                .setAccessible(virtualNic.getInstalledInVm().isAccessible())
                .setReplicable(true);
    }
}
