/*
 * Turns Nutanix discovery model objects (discovery item, cluster, host, network, storage
 * container, virtual machine, virtual disk and virtual NIC) into inventory node DTOs, with one
 * overloaded create method per model type, picked by the static type of the argument. Each
 * overload builds its type-specific DTO and then sets the shared fields identifier, vid, name,
 * accessibility and replicability through chained setters. The cluster node gathers host totals
 * through HostService and asks the transporter service whether the cluster's discovery item has a
 * transporter. With extended info requested, a VM node builds its disk and NIC nodes by calling
 * the disk and NIC overloads with extended info off, and sums the disk capacities.
 */
package com.company.product.hypervisors.nutanix.inventory.facade.factory;

import com.company.product.api.hypervisors.nutanix.inventory.model.NetworkNodeDto;
import com.company.product.api.hypervisors.nutanix.inventory.model.NutanixClusterExtendedNodeInfo;
import com.company.product.api.hypervisors.nutanix.inventory.model.NutanixClusterNodeDto;
import com.company.product.api.hypervisors.nutanix.inventory.model.NutanixDiscoveryItemNodeDto;
import com.company.product.api.hypervisors.nutanix.inventory.model.NutanixHostExtendedNodeInfo;
import com.company.product.api.hypervisors.nutanix.inventory.model.NutanixHostNodeDto;
import com.company.product.api.hypervisors.nutanix.inventory.model.StorageContainerNodeDto;
import com.company.product.api.hypervisors.nutanix.inventory.model.VirtualDiskNode;
import com.company.product.api.hypervisors.nutanix.inventory.model.VirtualMachineExtendedNodeInfo;
import com.company.product.api.hypervisors.nutanix.inventory.model.VirtualMachineNodeDto;
import com.company.product.api.hypervisors.nutanix.inventory.model.VirtualNicNode;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.nutanix.discovery.core.services.HostService;
import com.company.product.hypervisors.nutanix.transporter.core.NutanixTransporterHostService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;
import com.company.product.services.licensing.utils.LicensingUtils;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component; both services below are field-injected, so they are set only once the bean is
 * created by the container.
 */
@Component
public class NutanixInventoryNodeFactory extends AbstractInventoryNodeFactory {

    @Autowired
    private HostService hostService;

    @Autowired
    private NutanixTransporterHostService nutanixTransporterHostService;

    /**
     * The subtype is always the cluster type, the item is always replicable and has zero flags;
     * fillInExtendedInfo has no effect here.
     */
    protected InventoryNode create(NutanixDiscoveryItem di, boolean fillInExtendedInfo) {
        return new NutanixDiscoveryItemNodeDto()
                .setIdentifier(di.getId())
                .setVid(InventoryTypeService.toVid(di))
                .setSubType(NutanixConstants.TYPE.NUTANIX_CLUSTER.name())
                .setName(di.getName())
                .setAccessible(di.isAccessible())
                .setReplicable(true)
                .setFlags(0L);
    }

    /**
     * Host totals start at zero and stay there if the lookup fails. For example, hosts with memory
     * 16 and 32 and cores 8 and 12 give hostCount 2, cpuCount 20, memorySize 48 and
     * largestMemorySize 32, in whatever unit getMemorySize uses.
     */
    protected InventoryNode create(NutanixCluster cluster, boolean fillInExtendedInfo) {
        long largestMemorySize = 0;
        int hostCount = 0;
        int cpuCount = 0;
        int memorySize = 0;
        try {
            List<NutanixHost> hosts = hostService.getByCluster(cluster);
            hostCount = hosts.size();
            for (NutanixHost host : hosts) {
                cpuCount += host.getCoreCount();
                memorySize += host.getMemorySize();
                if (largestMemorySize < host.getMemorySize()) {
                    largestMemorySize = host.getMemorySize();
                }
            }
        } catch (NutanixDiscoveryServiceException e) {
            // The error is reported and not rethrown, so the node is still built, with whatever
            // totals were reached before the exception.
            alerter.error(e);
        }
        // Runs whether or not the host lookup succeeded, so the transporter flag is filled even
        // when the totals are zero.
        boolean hasTransporter = nutanixTransporterHostService.hasTransporterInCluster(cluster.getDiscoveryItem());
        NutanixClusterNodeDto node = new NutanixClusterNodeDto(cluster.getHwVersion(), hostCount, largestMemorySize, hasTransporter);

        // Only the extended info carries the core and memory totals; the basic node keeps just the
        // host count and the largest host memory.
        if (fillInExtendedInfo) {
            node.setExtendedInfo(new NutanixClusterExtendedNodeInfo(hostCount, cpuCount, memorySize));
        }

        // The cluster node's name comes from its discovery item, not from the cluster.
        return node
                .setIdentifier(cluster.getId())
                .setVid(InventoryTypeService.toVid(cluster))
                .setName(cluster.getDiscoveryItem().getName())
                .setAccessible(cluster.isAccessible())
                .setReplicable(true)
                .setFlags(0L);
    }

    /**
     * Licensing identifier and socket count are read from the owning cluster, not from the host;
     * the discovery exception in the signature is passed on to the caller.
     */
    protected InventoryNode create(NutanixHost host, boolean fillInExtendedInfo) throws NutanixDiscoveryServiceException {
        NutanixHostNodeDto node = new NutanixHostNodeDto(
                host.getVersion(),
                host.getHwVersion(),
                host.getCluster().getLicensedUnitIdentifier().toUuid(),
                host.getCluster().getSocketCount(),
                host.getMemorySize()
        );

        // Extended info for a host holds only its core count.
        if (fillInExtendedInfo) {
            node.setExtendedInfo(new NutanixHostExtendedNodeInfo(host.getCoreCount()));
        }

        return node
                .setIdentifier(host.getId())
                .setVid(InventoryTypeService.toVid(host))
                .setName(host.getName())
                .setAccessible(host.isAccessible())
                .setReplicable(host.getCluster() == null)
                .setFlags(0L);
    }

    /**
     * Network nodes never get extended info and are never replicable; unlike most other overloads,
     * no flags are set here.
     */
    protected InventoryNode create(Network network, boolean fillInExtendedInfo) {
        NetworkNodeDto node = new NetworkNodeDto();
        // The parent is cast to Identifiable only to read its name; with no parent, parentName is
        // left unset.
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

    /**
     * Storage containers carry free space and capacity, are never replicable and ignore
     * fillInExtendedInfo.
     */
    protected InventoryNode create(StorageContainer storageContainer, boolean fillInExtendedInfo) {
        StorageContainerNodeDto node = new StorageContainerNodeDto(storageContainer.getFreeSpace(),
                storageContainer.getCapacity());

        return node
                .setIdentifier(storageContainer.getId())
                .setVid(InventoryTypeService.toVid(storageContainer))
                .setName(storageContainer.getName())
                .setSubType(InventoryTypeService.getSubType(storageContainer))
                .setAccessible(storageContainer.isAccessible())
                .setReplicable(false);
    }

    /**
     * The basic VM node takes licensing identifier and socket count from the object returned by
     * getHost, the cluster vid from getCluster, and the licensed unit identifiers reduced to a set
     * by LicensingUtils. Replicability follows getSupported.
     */
    protected InventoryNode create(VirtualMachine vm, boolean fillInExtendedInfo) throws NutanixDiscoveryServiceException {
        NutanixCluster cluster = vm.getHost();
        Set<String> lids = LicensingUtils.collectLidSet(vm.getLicensedUnitIdentifiers());
        VirtualMachineNodeDto node = new VirtualMachineNodeDto(vm.getPowerState().toString(),
                InventoryTypeService.toVid(vm.getCluster()),
                cluster.getLicensedUnitIdentifier().toUuid(),
                cluster.getSocketCount(),
                lids,
                vm.hasSharedDisk(),
                vm.hasAllSharedDisk(),
                vm.hasOnVolumeGroupDisk(),
                vm.hasAllVolumeGroupDisk(),
                vm.getReplicationState().toString(),
                vm.getOsType().name()
        );
        // The replica flag is not a constructor argument, so it is set separately.
        node.setIsReplica(vm.isReplica());

        node.setIdentifier(vm.getId())
            .setVid(InventoryTypeService.toVid(vm))
            .setName(vm.getName())
            .setAccessible(vm.isAccessible())
            .setReplicable(vm.getSupported())
            .setFlags(0L);

        // Size starts at zero so the info is complete before the disks are counted; it is set
        // again once the disk loop has finished. The storage vid is left null at VM level.
        if (fillInExtendedInfo) {
            long size = 0;
            VirtualMachineExtendedNodeInfo info = new VirtualMachineExtendedNodeInfo();
            info.setStorageVid(null)
                    .setHwUuid(vm.getUuid())
                    .setVersion(cluster.getHwVersion())
                    .setCpu(vm.getCoreCount())
                    .setMemorySize(vm.getMemorySize())
                    .setSize(size);

            VirtualDiskNode[] disks;
            VirtualNicNode[] nics;

            // The arrays are attached to the info while still empty; because the info holds
            // references to them, the loops below fill the same arrays it returns.
            info.setDisks(disks = new VirtualDiskNode[vm.getVirtualDisks().size()])
                    .setNics(nics = new VirtualNicNode[vm.getVirtualNics().size()]);

            List<VirtualDisk> virtualDisks = vm.getVirtualDisks();
            // Each disk becomes a node through the disk overload without extended info, and size
            // sums capacities in KB: disks of 1048576 and 2097152 KB give 3145728.
            for (int i = 0; i < virtualDisks.size(); i++) {
                VirtualDisk disk = virtualDisks.get(i);
                // The cast holds because the disk overload always returns a VirtualDiskNode.
                disks[i] = (VirtualDiskNode) create(disk, false);
                size += disk.getCapacityInKb();
            }

            info.setSize(size);

            List<VirtualNic> virtualNics = vm.getVirtualNics();
            // NICs are converted in list order, so nics[i] matches the i-th entry of
            // getVirtualNics.
            for (int i = 0; i < virtualNics.size(); i++) {
                VirtualNic nic = virtualNics.get(i);
                nics[i] = (VirtualNicNode) create(nic, false);
            }

            node.setExtendedInfo(info);
        }

        return node;
    }

    /**
     * A disk's accessibility comes from the VM it is installed in; both processability and
     * replicability follow isValid. With no storage container, the storage vid is null.
     */
    protected InventoryNode create(VirtualDisk virtualDisk, boolean fillInExtendedInfo) {
        return new VirtualDiskNode(virtualDisk.getShared(), virtualDisk.getOnVolumeGroup())
                .setDiskIdentifier(virtualDisk.getDiskIdentifier())
                .setAllocated(virtualDisk.getCapacityInKb())
                .setCanBeProcessed(virtualDisk.isValid())
                .setStorageVid(virtualDisk.getStorageContainer() == null ? null : InventoryTypeService.toVid(virtualDisk.getStorageContainer()))
                .setIdentifier(virtualDisk.getId())
                .setVid(InventoryTypeService.toVid(virtualDisk))
                .setName(virtualDisk.getName())
                .setAccessible(virtualDisk.getInstalledInVm().isAccessible())
                .setReplicable(virtualDisk.isValid());
    }

    /**
     * NICs are always processable and replicable; the network vid is null when the NIC has no
     * network, and accessibility comes from the owning VM.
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
