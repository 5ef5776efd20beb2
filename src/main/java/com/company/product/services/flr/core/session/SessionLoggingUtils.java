/*
 * Turns the result of opening a backup into log lines, one per disk, partition and database, each
 * written through the alerter's l7info with a message key. The file-level open result is logged as
 * it comes, with no naming. For a virtual mount, unnamed disks and partitions are first given
 * display names. The maps from uuids and from mount, volume and device paths to those names are
 * collected in the same pass and seed the returned name resolver.
 */
package com.company.product.services.flr.core.session;

import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.services.flr.core.FilesystemObjectNameResolverImpl;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Writes what a recovery session found (disks, partitions, databases) to the recovery log, and
 * builds the name resolver of a mounted backup.
 */
@Component
public class SessionLoggingUtils {

    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;

    /**
     * Null disk, partition or database arrays are skipped, so an open result that found nothing
     * logs nothing; disk names are logged as given, even when empty.
     */
    public void logFlrOpenResult(FlrOpenResult result) {
        if (result.getDisks() != null) {
            for (FlrDisk disk : result.getDisks()) {
                alerter.l7info("services.flr.open.disk", disk.getUuid(), disk.getName(), disk.getType(), disk.getSize());
                if (disk.getPartitions() != null) {
                    for (FlrPartition partition : disk.getPartitions()) {
                        alerter.l7info("services.flr.open.partition", partition.getUuid(), partition.getName(), partition.getType(),
                                partition.getSize(), partition.getMountPath(), partition.getVolumePath(), partition.getDevicePath());
                    }
                }
            }
        }
        if (result.getDatabases() != null) {
            for (FlrFile database : result.getDatabases()) {
                alerter.l7info("services.flr.open.database", database.getName());
            }
        }
    }

    /**
     * Logs the mounted disks and partitions and returns the resolver of their names. Unnamed disks
     * are numbered per kind, unnamed partitions per disk.
     */
    public FilesystemObjectNameResolver logVirtualMountResult(VirtualMountOpenResult result) {
        // All lookup maps are filled in one pass over the disks and handed to the resolver at the
        // end; a later partition with the same key replaces an earlier one.
        Map<String, String> diskNames = new HashMap<>();
        Map<String, String> partitionNames = new HashMap<>();
        Map<String, String> diskPartNameToPartUuid = new HashMap<>();
        Map<String, String> mountPathToDiskPartName = new HashMap<>();
        Map<String, String> volumePathToDiskPartName = new HashMap<>();
        Map<String, String> volumePathToPatchedVolumePath = new HashMap<>();
        Map<String, String> devicePathToDiskPartName = new HashMap<>();

        VirtualMountDisk[] disks = result.getDisks();
        if (disks != null) {
            // Separate counters for plain disks, LDM disks and LVM disks, at indices 0, 1 and 2.
            // Each counts only the unnamed disks of its kind, so unnamed disks of types other,
            // LDM, other, LVM get the numbers 1, 1, 2 and 1 in their own message keys.
            short[] diskCounter = new short[]{0, 0, 0};
            for (VirtualMountDisk disk : disks) {
                String diskName = disk.getName();
                if (diskName == null || diskName.isEmpty()) {
                    // A missing type counts as an empty name and so takes the plain disk
                    // numbering.
                    String type = disk.getType() == null ? "" : disk.getType().name();
                    if ("LDM".equals(type)) {
                        diskName = Lang.get("services.flr.ldm", ++diskCounter[1]);
                    } else if ("LVM".equals(type)) {
                        diskName = Lang.get("services.flr.lvm", ++diskCounter[2]);
                    } else {
                        diskName = Lang.get("services.flr.disk", ++diskCounter[0]);
                    }
                }
                // The name stored here, and logged below, is the generated one when the disk had
                // none.
                diskNames.put(disk.getUuid(), diskName);
                alerter.l7info("services.flr.open.disk", disk.getUuid(), diskName, disk.getType(), disk.getSize());

                VirtualMountPartition[] partitions = disk.getPartitions();
                if (partitions == null) {
                    // A disk without partitions is still named and logged but adds nothing to the
                    // partition maps.
                    continue;
                }
                // Restarts at zero for each disk, so unnamed partitions are numbered per disk;
                // named partitions do not advance it.
                short partitionCounter = 0;
                for (VirtualMountPartition partition : partitions) {
                    String partName = partition.getName();
                    if (partName == null || partName.isEmpty()) {
                        partName = Lang.get("services.flr.partition.phy", ++partitionCounter);
                    }
                    // Path-style name used by the path maps: disk d1 and partition p2 give /d1/p2
                    // here, while the uuid map below is keyed d1p2 with no separators.
                    String diskPartName = "/" + diskName + "/" + partName;
                    partitionNames.put(partition.getUuid(), partName);
                    diskPartNameToPartUuid.put(diskName + partName, partition.getUuid());
                    // Mount, volume and device paths are each optional; a partition enters only
                    // the maps whose path it has.
                    if (partition.getMountPath() != null) {
                        mountPathToDiskPartName.put(partition.getMountPath(), diskPartName);
                    }
                    if (partition.getVolumePath() != null) {
                        volumePathToDiskPartName.put(partition.getVolumePath(), diskPartName);
                        volumePathToPatchedVolumePath.put(partition.getVolumePath(), null);
                    }
                    if (partition.getDevice() != null) {
                        devicePathToDiskPartName.put(partition.getDevice(), diskPartName);
                    }
                    alerter.l7info("services.flr.open.partition", partition.getUuid(), partName, partition.getType(),
                            partition.getSize(), partition.getMountPath(), partition.getVolumePath(), partition.getDevice());
                }
            }
        }
        // The resolver gets every map, empty ones included when the result had no disks.
        return new FilesystemObjectNameResolverImpl(partitionNames, diskNames, diskPartNameToPartUuid, mountPathToDiskPartName,
                volumePathToDiskPartName, volumePathToPatchedVolumePath, devicePathToDiskPartName);
    }
}
