/*
 * Builds the inventory node DTOs for the physical discovery model: machine groups, discovery
 * items, machines, disks and volumes each have their own create overload. The machine overload
 * does the most work: it resolves the transporter running on the machine, collects licensing ids
 * and, only when extended info is requested, calls the disk and volume overloads to build a disk
 * tree with a summed size. Lookups of the transporter and the proxy transporter are each wrapped
 * so that a failure is reported through the inherited alerter and the node is still returned
 * without that link.
 */
package com.company.product.hypervisors.physical.inventory.facade.factory;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.physical.inventory.model.PhysicalDiscoveryItemNodeDto;
import com.company.product.api.hypervisors.physical.inventory.model.PhysicalDiskNode;
import com.company.product.api.hypervisors.physical.inventory.model.PhysicalMachineExtendedNodeInfo;
import com.company.product.api.hypervisors.physical.inventory.model.PhysicalMachineGroupNodeDto;
import com.company.product.api.hypervisors.physical.inventory.model.PhysicalMachineNodeDto;
import com.company.product.api.hypervisors.physical.inventory.model.PhysicalVolumeNode;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.ProxyTransporterNodeInfo;
import com.company.product.hypervisors.physical.discovery.core.model.Disk;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachineGroup;
import com.company.product.hypervisors.physical.discovery.core.model.Volume;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostServiceException;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;
import com.company.product.services.licensing.utils.LicensingUtils;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PhysicalInventoryNodeFactory extends AbstractInventoryNodeFactory {

    @Autowired
    private PhysicalTransporterHostService physicalTransporterHostService;

    @Autowired
    private GenericResolver gr;

    protected InventoryNode create(PhysicalMachineGroup group, boolean fillInExtendedInfo) {
        // Group id 1 gets the Linux root label and every other id gets the Windows label, so an
        // unexpected id is shown as a Windows group.
        final PhysicalMachineGroupNodeDto node = new PhysicalMachineGroupNodeDto(group.getId(), (group.getId() == 1) ? Lang.get("services.mt.inventory.physical.root.node.group.linux") : Lang.get("services.mt.inventory.physical.root.node.group.windows"));
        node.setVid(InventoryTypeService.toVid(group));
        return node;
    }

    protected InventoryNode create(PhysicalDiscoveryItem discoveryItem, boolean fillInExtendedInfo) {
        return new PhysicalDiscoveryItemNodeDto().
            setIdentifier(discoveryItem.getId()).
            setVid(InventoryTypeService.toVid(discoveryItem)).
            setSubType(discoveryItem.getType().toString()).
            setAccessible(discoveryItem.isAccessible()).
            setName(discoveryItem.getName());
    }

    protected InventoryNode create(PhysicalMachine pm, boolean fillInExtendedInfo) {

        String transporterVid = null;
        try {
            // If the lookup throws, transporterVid stays null and the node is built as if no
            // transporter were present.
            TransporterHost transporterHost = physicalTransporterHostService.getTransporterOnPhysicalMachine(pm);
            if (transporterHost != null) {
                transporterVid = InventoryTypeService.toVid(transporterHost);
            }
        } catch (PhysicalTransporterHostServiceException e){
            alerter.error(e);
        }

        final Set<String> lids = LicensingUtils.collectLidSet(pm.getLicensedUnitIdentifiers());
        final PhysicalMachineNodeDto node = new PhysicalMachineNodeDto(pm.getOsName(), pm.getOsVersion(), pm.getMemorySize(), lids, pm.isWindowsPlatform(), pm.isPhysicalWorkstation(), pm.getOsType().name(), transporterVid, pm.hasClusterDisk(), PhysicalUtils.getProxyTransporterVid(pm));

        node.setIdentifier(pm.getId()).
            setVid(InventoryTypeService.toVid(pm)).
            setName(pm.getName()).
            setSubType(InventoryTypeService.getSubType(pm)).
            setAccessible(pm.isAccessible());


        // The disk tree is built only on request, so a plain listing skips walking every disk and
        // volume.
        if (fillInExtendedInfo) {
            long size = 0;
            final PhysicalMachineExtendedNodeInfo info = new PhysicalMachineExtendedNodeInfo().setMemorySize(pm.getMemorySize());

            // The array is sized from the disk list and filled by index below, so disks[i] always
            // matches physicalDisks.get(i).
            final PhysicalDiskNode[] disks = new PhysicalDiskNode[pm.getDisks().size()];
            info.setDisks(disks);

            final List<Disk> physicalDisks = pm.getDisks();
            for (int i = 0; i < physicalDisks.size(); i++) {
                Disk disk = physicalDisks.get(i);

                // The static type Disk selects the disk overload, which returns a
                // PhysicalDiskNode, so the cast holds; extended info is not requested for
                // children.
                disks[i] = (PhysicalDiskNode) create(disk, false);

                // The machine size is the sum of its disk sizes, e.g. disks of 100 and 50 give
                // 150; a machine with no disks gets 0.
                size += disk.getSize();

                // A null or empty volume list leaves the disk node's volumes unset rather than an
                // empty array.
                if (disk.getVolumes() != null && disk.getVolumes().size() > 0 ) {
                    final PhysicalVolumeNode[] volumes = new PhysicalVolumeNode[disk.getVolumes().size()];
                    for (int j = 0; j < disk.getVolumes().size(); j++) {
                        Volume volume = disk.getVolumes().get(j);
                        volumes[j] = (PhysicalVolumeNode) create(volume, false);
                    }
                    disks[i].setVolumes(volumes);
                }
            }

            info.setSize(size);
            node.setExtendedInfo(info);
        }

        // Catches any exception so a failing proxy lookup does not drop the whole node; when there
        // is no proxy the info is set to null.
        try {
            TransporterHost proxyTransporter                                   = PhysicalUtils.getProxyTransporter(gr, pm.getDiscoveryItem());
            ProxyTransporterNodeInfo                                     proxyTransporterNodeInfo = createProxyTransporterNodeInfo(proxyTransporter);
            node.setProxyTransporterNodeInfo(proxyTransporterNodeInfo);
        }catch (Exception ex){
            alerter.error(ex);
        }

        return node;
    }

    protected InventoryNode create(Disk physicalDisk, boolean fillInExtendedInfo) {
        // Accessibility comes from the owning machine, and both canBeProcessed and replicable
        // mirror the disk's supported flag.
        return new PhysicalDiskNode().setDiskIdentifier(physicalDisk.getId().toString()).
            setAllocated(physicalDisk.getCapacityInKb()).
            setCanBeProcessed(physicalDisk.getSupported()).
            setIdentifier(physicalDisk.getId()).
            setVid(InventoryTypeService.toVid(physicalDisk)).
            setName(physicalDisk.getName()).
            setAccessible(physicalDisk.getPhysicalMachine().isAccessible()).
            setReplicable(physicalDisk.getSupported());
    }

    /**
     * Volumes are always marked processable, accessible and replicable; the boolean skip support
     * is stored as 1 or 0.
     */
    protected InventoryNode create(Volume physicalVolume, boolean fillInExtendedInfo) {
        return new PhysicalVolumeNode().setVolumeIdentifier(physicalVolume.getId().toString()).
            setCanBeProcessed(true).
            setSkipSupport(physicalVolume.getSkipSupport() ? 1 : 0).
            setAllocated(physicalVolume.getAllocatedInKb()).
            setIdentifier(physicalVolume.getId()).
            setVid(InventoryTypeService.toVid(physicalVolume)).
            setName(physicalVolume.getName()).
            setAccessible(true).
            setReplicable(true);
    }


    /**
     * Returns null for a missing host so callers can pass the lookup result straight through;
     * otherwise the host is described as a transporter with its vid and name.
     */
    private ProxyTransporterNodeInfo createProxyTransporterNodeInfo(TransporterHost transporterHost){
        if (transporterHost == null){
            return null;
        }

        return new ProxyTransporterNodeInfo(
            InventoryTypeService.toVid(transporterHost),
            ApiConstants.TYPE.TRANSPORTER, null, null, false,
            transporterHost.getName(),
            true);
    }

}
