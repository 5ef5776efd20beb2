/*
 * Converts vCloud discovery model objects into inventory node DTOs, with one overloaded create
 * method per discovery type. Every create method fills the common node fields: identifier, a vid
 * from InventoryTypeService.toVid, name, accessible and replicable; some also add type-specific
 * data. Only the virtual machine and vApp overloads read fillInExtendedInfo. The vApp overload
 * loads its VMs through VirtualMachineService and adds them as children built without extended
 * info. With extended info, the VM overload nests disk and NIC nodes, and the vApp overload nests
 * storage nodes; both sum the allocated kilobytes into a size. createNameWithDescription builds a
 * localized label for vApp backup objects that have children.
 */
package com.company.product.hypervisors.vcloud.inventory.facade.factory;

import com.company.product.api.hypervisors.vcloud.inventory.model.DatastoreNodeDto;
import com.company.product.api.hypervisors.vcloud.inventory.model.HostNodeDto;
import com.company.product.api.hypervisors.vcloud.inventory.model.OrganizationNodeDto;
import com.company.product.api.hypervisors.vcloud.inventory.model.VappExtendedNodeInfo;
import com.company.product.api.hypervisors.vcloud.inventory.model.VappNetworkNodeDto;
import com.company.product.api.hypervisors.vcloud.inventory.model.VappNodeDto;
import com.company.product.api.hypervisors.vcloud.inventory.model.VappStorageNodeDto;
import com.company.product.api.hypervisors.vcloud.inventory.model.VcloudDirectorNodeDto;
import com.company.product.api.hypervisors.vcloud.inventory.model.VcloudDiscoveryItemNodeDto;
import com.company.product.api.hypervisors.vcloud.inventory.model.VdcNetworkNodeDto;
import com.company.product.api.hypervisors.vcloud.inventory.model.VdcStorageProfileNodeDto;
import com.company.product.api.hypervisors.vcloud.inventory.model.VirtualCenterNodeDto;
import com.company.product.api.hypervisors.vcloud.inventory.model.VirtualDatacenterNodeDto;
import com.company.product.api.hypervisors.vcloud.inventory.model.VirtualDiskNodeDto;
import com.company.product.api.hypervisors.vcloud.inventory.model.VirtualMachineExtendedNodeInfo;
import com.company.product.api.hypervisors.vcloud.inventory.model.VirtualMachineNodeDto;
import com.company.product.api.hypervisors.vcloud.inventory.model.VirtualNicNodeDto;
import com.company.product.api.services.inventory.model.BackupObjectNode;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.vcloud.discovery.core.model.Datastore;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VappNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VappStorage;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;
import com.company.product.services.licensing.utils.LicensingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class provides methods to convert different discovery types into corresponding DTO.
 *
 */
@Component
public class VcloudInventoryNodeFactory extends AbstractInventoryNodeFactory {
    /**
     * Used only by the vApp overload to load the VMs of a vApp; any failure from it is swallowed
     * there.
     */
    @Autowired
    private VirtualMachineService virtualMachineService;

    /**
     * fillInExtendedInfo is ignored; the node is always marked replicable with flags 0.
     */
    protected InventoryNode create(final VcloudDiscoveryItem discoveryItem, final boolean fillInExtendedInfo) {
        return new VcloudDiscoveryItemNodeDto()
                .setIdentifier(discoveryItem.getId())
                .setVid(InventoryTypeService.toVid(discoveryItem))
                .setName(discoveryItem.getName())
                .setAccessible(discoveryItem.isAccessible())
                .setReplicable(true)
                .setFlags(0L);
    }

    /**
     * vm.getVapp() and its VDC, the power state, the replication state and the OS type are
     * dereferenced without null checks, so a VM passed here must have all of them set. Host,
     * storage profile and the not-supported and warning reasons may be null and then map to null
     * arguments. The licensed unit identifiers are reduced to a set of lids before they are passed
     * to the constructor.
     */
    protected InventoryNode create(final VirtualMachine vm, final boolean fillInExtendedInfo) {
        final Set<String> lids = LicensingUtils.collectLidSet(vm.getLicensedUnitIdentifiers());

        final VirtualMachineNodeDto node = new VirtualMachineNodeDto(
                vm.getPowerState().toString(),
                vm.getHostLid(),
                vm.getHost() == null ? null : vm.getHost().getSocketCount(),
                vm.getHost() == null ? null : InventoryTypeService.toVid(vm.getHost()),
                null,
                lids,
                vm.getTemplate(),
                vm.isWindowsPlatform(),
                vm.getNotSupportedReason() != null ? vm.getNotSupportedReason().toString() : null,
                vm.getWarningReason() != null ? vm.getWarningReason().toString() : null,
                vm.getReplicationState().toString(),
                false,
                vm.getOsType().name(),
                vm.getStorageProfile() != null ? InventoryTypeService.toVid(vm.getStorageProfile()) : null,
                InventoryTypeService.toVid(vm.getVapp()),
                InventoryTypeService.toVid(vm.getVapp().getVdc()));
        node.setIsReplica(vm.isReplica());
        // Unlike the fixed values in most other overloads, replicable comes from vm.getSupported()
        // and the flags are copied from the VM.
        node.setIdentifier(vm.getId())
                .setVid(InventoryTypeService.toVid(vm))
                .setName(vm.getName())
                .setSubType(InventoryTypeService.getSubType(vm))
                .setAccessible(vm.isAccessible())
                .setReplicable(vm.getSupported())
                .setFlags(vm.getFlags());
        // Extended info is built only when asked for, so VM children created by the vApp overload,
        // which passes false, carry no disks, NICs or size.
        if (fillInExtendedInfo) {
            // The running total starts at 0. setSize is given 0 here and called again after the
            // disk loop, because the long is passed by value.
            long size = 0;
            // extended info
            final VirtualMachineExtendedNodeInfo info = new VirtualMachineExtendedNodeInfo()
                    .setHostVid(vm.getHost() == null ? null : InventoryTypeService.toVid(vm.getHost()))
                    .setStorageVid(InventoryTypeService.toVid(vm.getConfigLocation()))
                    .setHwUuid(vm.getUuid())
                    .setVersion(vm.getHwVersion())
                    .setCpu(vm.getCoreCount())
                    .setMemorySize(vm.getMemorySize())
                    .setSize(size);
            // Both arrays are sized from the VM's disk and NIC lists, so slot i always matches
            // element i of the list.
            final VirtualDiskNodeDto[] disks = new VirtualDiskNodeDto[vm.getVirtualDisks().size()];
            final VirtualNicNodeDto[] nics = new VirtualNicNodeDto[vm.getVirtualNics().size()];
            info
                    .setDisks(disks)
                    .setNics(nics);
            // hard disks
            final List<VirtualDisk> virtualDisks = vm.getVirtualDisks();
            for (int i = 0; i < virtualDisks.size(); i++) {
                final VirtualDisk disk = virtualDisks.get(i);
                // The VirtualDisk overload always returns a VirtualDiskNodeDto, so the cast holds.
                // Size adds the allocated KB of each disk; for example, disks with 1048576 and
                // 524288 KB give 1572864.
                disks[i] = (VirtualDiskNodeDto) create(disk, false);
                size += disk.getAllocatedInKb();
            }
            // This stores the summed total in place of the 0 set when info was built.
            info.setSize(size);
            // nics
            final List<VirtualNic> virtualNics = vm.getVirtualNics();
            for (int i = 0; i < virtualNics.size(); i++) {
                final VirtualNic nic = virtualNics.get(i);
                // The VirtualNic overload always returns a VirtualNicNodeDto, so the cast holds;
                // NIC nodes add nothing to the size.
                nics[i] = (VirtualNicNodeDto) create(nic, false);
            }
            node.setExtendedInfo(info);
        }
        return node;
    }

    /**
     * Capacity and allocated values are in kilobytes. Both canBeProcessed and replicable come from
     * isValid(). Accessibility is inherited from the owning VM, so getInstalledInVm() must be
     * non-null.
     */
    protected InventoryNode create(final VirtualDisk virtualDisk, final boolean fillInExtendedInfo) {
        return new VirtualDiskNodeDto()
                .setDiskIdentifier(virtualDisk.getDiskIdentifier())
                .setCapacity(virtualDisk.getCapacityInKb())
                .setAllocated(virtualDisk.getAllocatedInKb())
                .setCanBeProcessed(virtualDisk.isValid())
                .setStorageVid(InventoryTypeService.toVid(virtualDisk.getDatastore()))
                .setIdentifier(virtualDisk.getId())
                .setVid(InventoryTypeService.toVid(virtualDisk))
                .setName(virtualDisk.getName())
                .setAccessible(virtualDisk.getInstalledInVm().isAccessible())
                .setReplicable(virtualDisk.isValid());
    }

    /**
     * A NIC can be processed only when its owning VM is not a template. It is always marked
     * replicable, and its network vid is null when the NIC has no network. The owning VM must be
     * non-null because its template and accessible flags are read.
     */
    protected InventoryNode create(final VirtualNic virtualNic, final boolean fillInExtendedInfo) {
        return new VirtualNicNodeDto()
                .setNicIdentifier(virtualNic.getNicIdentifier())
                .setCanBeProcessed(!virtualNic.getInstalledInVm().getTemplate())
                .setNetworkVid(virtualNic.getNetwork() != null
                        ? InventoryTypeService.toVid(virtualNic.getNetwork())
                        : null)
                .setIdentifier(virtualNic.getId())
                .setVid(InventoryTypeService.toVid(virtualNic))
                .setName(virtualNic.getName())
                .setAccessible(virtualNic.getInstalledInVm().isAccessible())
                .setReplicable(true);
    }

    /**
     * fillInExtendedInfo is ignored; a director node is always replicable and carries only the
     * common fields.
     */
    protected InventoryNode create(final VcloudDirector vcd, final boolean fillInExtendedInfo) {
        return new VcloudDirectorNodeDto()
                .setIdentifier(vcd.getId())
                .setVid(InventoryTypeService.toVid(vcd))
                .setName(vcd.getName())
                .setAccessible(vcd.isAccessible())
                .setReplicable(true);
    }

    /**
     * fillInExtendedInfo is ignored; an organization node is always replicable and carries only
     * the common fields.
     */
    protected InventoryNode create(final Organization org, final boolean fillInExtendedInfo) {
        return new OrganizationNodeDto()
                .setIdentifier(org.getId())
                .setVid(InventoryTypeService.toVid(org))
                .setName(org.getName())
                .setAccessible(org.isAccessible())
                .setReplicable(true);
    }

    /**
     * fillInExtendedInfo is ignored; a virtual center node is always replicable and carries only
     * the common fields.
     */
    protected InventoryNode create(final VirtualCenter vc, final boolean fillInExtendedInfo) {
        return new VirtualCenterNodeDto()
                .setIdentifier(vc.getId())
                .setVid(InventoryTypeService.toVid(vc))
                .setName(vc.getName())
                .setAccessible(vc.isAccessible())
                .setReplicable(true);
    }

    /**
     * The disabled flag is the inverse of isEnabled(); the hardware version is copied through.
     */
    protected InventoryNode create(final VirtualDatacenter vdc, final boolean fillInExtendedInfo) {
        return new VirtualDatacenterNodeDto()
                .setHwVersion(vdc.getHwVersion())
                .setIdentifier(vdc.getId())
                .setVid(InventoryTypeService.toVid(vdc))
                .setName(vdc.getName())
                .setAccessible(vdc.isAccessible())
                .setDisabled(!vdc.isEnabled())
                .setReplicable(true);
    }

    /**
     * Children are always attached, whatever the value of fillInExtendedInfo. Each child VM is
     * built with fillInExtendedInfo false, so the vApp tree stays one level deep, without disk or
     * NIC detail.
     */
    protected InventoryNode create(final Vapp vapp, final boolean fillInExtendedInfo) {
        final List<InventoryNode> vmNodes = new ArrayList<>();
        // When the service throws, the exception is dropped and the vApp is still returned with an
        // empty child list. createNameWithDescription then yields null for it, since it needs
        // children.
        try {
            final List<VirtualMachine> virtualMachines = this.virtualMachineService.getByVapp(vapp);
            if (!virtualMachines.isEmpty()) {
                for (final VirtualMachine vm : virtualMachines) {
                    vmNodes.add(create(vm, false));
                }
            }
        } catch (final VirtualMachineServiceException e) {
            // ignore
        }
        // vapp.getVdc() and the power state must be non-null, because both are dereferenced here.
        final VappNodeDto node = new VappNodeDto(
                InventoryTypeService.toVid(vapp.getVdc()),
                vapp.getPowerState().toString());
        node.setExpired(vapp.isExpired())
                .setIdentifier(vapp.getId())
                .setVid(InventoryTypeService.toVid(vapp))
                .setName(vapp.getName())
                .setAccessible(vapp.isAccessible())
                .setDisabled(!vapp.isEnabled())
                .setReplicable(true)
                .setChildren(vmNodes);
        // Memory comes from the vApp allocation in MB, and the version comes from its VDC's
        // hardware version. Size starts at 0 and is replaced after the loop with the sum of the
        // storages' allocated KB.
        if (fillInExtendedInfo) {
            long size = 0;
            // extended info
            final VappExtendedNodeInfo info = new VappExtendedNodeInfo()
                    .setMemorySize(vapp.getMemoryAllocationMB())
                    .setVersion(vapp.getVdc().getHwVersion())
                    .setSize(size);
            final VappStorageNodeDto[] storages = new VappStorageNodeDto[vapp.getVappStorages().size()];
            info.setDisks(storages);
            // storages
            final List<VappStorage> vappStorages = vapp.getVappStorages();
            for (int i = 0; i < vappStorages.size(); i++) {
                final VappStorage storage = vappStorages.get(i);
                // The VappStorage overload always returns a VappStorageNodeDto, so the cast holds.
                // The size sum follows the same pattern as for VM disks; for example, 2048 and
                // 4096 KB give 6144.
                storages[i] = (VappStorageNodeDto) create(storage, false);
                size += storage.getAllocatedInKb();
            }
            info.setSize(size);
            node.setExtendedInfo(info);
        }
        return node;
    }

    /**
     * Both storageVid and vid are computed from the storage object itself, so the two are equal.
     * Accessibility comes from the owning vApp, which must be non-null. Validity drives both
     * canBeProcessed and replicable.
     */
    protected InventoryNode create(final VappStorage vappStorage, final boolean fillInExtendedInfo) {
        return new VappStorageNodeDto()
                .setDiskIdentifier(vappStorage.getDiskIdentifier())
                .setCapacity(vappStorage.getCapacityInKb())
                .setAllocated(vappStorage.getAllocatedInKb())
                .setCanBeProcessed(vappStorage.isValid())
                .setStorageVid(InventoryTypeService.toVid(vappStorage))
                .setIdentifier(vappStorage.getId())
                .setVid(InventoryTypeService.toVid(vappStorage))
                .setName(vappStorage.getName())
                .setAccessible(vappStorage.getUsedInVapp().isAccessible())
                .setReplicable(vappStorage.isValid());
    }

    /**
     * The power state passed is always ON, whatever the host reports. A null thread count becomes
     * 0, and the licensed unit identifier must be non-null because toUuid() is called on it. Host
     * nodes are never replicable and always carry flags 2.
     */
    protected InventoryNode create(final Host host, final boolean fillInExtendedInfo) {
        final HostNodeDto node = new HostNodeDto(
                host.getSocketCount(),
                Host.PowerState.ON.toString(),
                host.getLicensedUnitIdentifier().toUuid(),
                host.getMemorySize(), host.getMorId(),
                host.getThreadCount() == null ? 0 : host.getThreadCount().intValue(), host.getCoreCount());
        return node.setIdentifier(host.getId())
                .setVid(InventoryTypeService.toVid(host))
                .setName(host.getName())
                .setAccessible(host.isAccessible())
                .setReplicable(false)
                .setFlags(2L);
    }

    protected InventoryNode create(final Datastore datastore, final boolean fillInExtendedInfo) {
        // The first constructor argument is always null; only free space and capacity come from
        // the datastore. Datastores are marked not replicable.
        return new DatastoreNodeDto(null, datastore.getFreeSpace(), datastore.getCapacity())
                .setIdentifier(datastore.getId())
                .setSubType(InventoryTypeService.getSubType(datastore))
                .setVid(InventoryTypeService.toVid(datastore))
                .setName(datastore.getName())
                .setAccessible(datastore.isAccessible())
                .setReplicable(false);
    }

    /**
     * fillInExtendedInfo is ignored; storage profile nodes are always marked not replicable.
     */
    protected InventoryNode create(final VdcStorageProfile vdcStorageProfile, final boolean fillInExtendedInfo) {
        return new VdcStorageProfileNodeDto()
                .setIdentifier(vdcStorageProfile.getId())
                .setVid(InventoryTypeService.toVid(vdcStorageProfile))
                .setName(vdcStorageProfile.getName())
                .setAccessible(vdcStorageProfile.isAccessible())
                .setReplicable(false);
    }

    /**
     * fillInExtendedInfo is ignored; the network sub-type comes from InventoryTypeService, and the
     * node is always marked not replicable.
     */
    protected InventoryNode create(final VdcNetwork vdcNetwork, final boolean fillInExtendedInfo) {
        return new VdcNetworkNodeDto()
                .setIdentifier(vdcNetwork.getId())
                .setVid(InventoryTypeService.toVid(vdcNetwork))
                .setName(vdcNetwork.getName())
                .setSubType(InventoryTypeService.getSubType(vdcNetwork))
                .setAccessible(vdcNetwork.isAccessible())
                .setReplicable(false);
    }

    /**
     * fillInExtendedInfo is ignored; the sub-type comes from InventoryTypeService, and vApp
     * network nodes are always marked not replicable.
     */
    protected InventoryNode create(final VappNetwork vappNetwork, final boolean fillInExtendedInfo) {
        return new VappNetworkNodeDto()
                .setIdentifier(vappNetwork.getId())
                .setVid(InventoryTypeService.toVid(vappNetwork))
                .setName(vappNetwork.getName())
                .setSubType(InventoryTypeService.getSubType(vappNetwork))
                .setAccessible(vappNetwork.isAccessible())
                .setReplicable(false);
    }

    @Override
    public String createNameWithDescription(final BackupObjectNode node) {
        // Null is returned for every node that does not meet all three conditions below.
        String nameWithDescription = null;

        // The checks run in order: a null or empty child list short-circuits before
        // getSourceType() is read, so the source type needs to be non-null only for nodes that
        // have children.
        if (node.getChildren() != null
                && !node.getChildren().isEmpty()
                && node.getSourceType().equals(BackupObject.SOURCE_TYPE.VCLOUD_VAPP.name())) {
            // The localized message gets the node name and the child count; for example, a vApp
            // named "web" with 3 children passes the arguments "web" and 3.
            nameWithDescription =
                    Lang.get("vcloud.services.inventory.vapp.backup.name.with.description",
                            new Object[]{node.getName(), node.getChildren().size()});
        }

        return nameWithDescription;
    }
}
