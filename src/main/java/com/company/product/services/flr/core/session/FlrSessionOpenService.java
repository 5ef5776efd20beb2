/*
 * Adapts the generic session-open flow to file-level recovery. It creates plugin sessions through
 * the universal plugin's repository service and builds open requests. It turns an open result's
 * disks and partitions into the name maps used to resolve paths. Each disk and partition gets a
 * display name, either the reported one or a per-type number, and mount, volume and device paths
 * are then keyed to "/disk/partition" strings. The found flag of an open result is the number of
 * databases it reports.
 */
package com.company.product.services.flr.core.session;

import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.services.flr.core.FilesystemObjectNameResolverImpl;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.i18n.Lang;
import com.company.product.services.plugin.core.PluginServiceException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Service;

/**
 * Binds the abstract open flow to the FLR context, session, request and result types.
 */
@Service
public class FlrSessionOpenService extends AbstractSessionOpenService<FlrSessionContext, FlrSession, FlrOpenRequest, FlrOpenResult> {

    /**
     * Each call gets a fresh plugin repository service from CommonSessionService before creating
     * the session.
     */
    @Override
    protected FlrSession createPluginRepositoryServiceSession(CreateRestoreFromBackupSessionRequest createSessionRequest) throws GenericException, PluginServiceException {
        return getPluginRepositoryService().createSession(createSessionRequest);
    }

    /**
     * Forwards every argument unchanged to the FlrOpenRequest constructor.
     */
    @Override
    protected FlrOpenRequest newOpenRequest(Boolean appScan, FlrConstants.APP_TYPE targetApplicationType, int operationTimeoutSeconds, ItemProgressListener progressListener, List<String> originalDriveUuids, BackupEncryptionInfo backupEncryptionInfo) {
        return new FlrOpenRequest(appScan, targetApplicationType, operationTimeoutSeconds, progressListener, originalDriveUuids, backupEncryptionInfo);
    }

    @Override
    protected FilesystemObjectNameResolver newContextFilesystemObjectNameResolver(FlrOpenResult flrOpenResult) {
        // All seven maps are filled in one pass over the disks; a result with a null or empty disk
        // array yields a resolver over empty maps.
        Map<String, String> diskNames = new HashMap<>(5);
        final Map<String, String> partitionNames = new HashMap<>(5);
        final Map<String, String> diskPartNameToPartUuid = new HashMap<>(5);
        final Map<String, String> mountPathToDiskPartName = new HashMap<>(5);
        final Map<String, String> volumePathToDiskPartName = new HashMap<>(5);
        final Map<String, String> volumePathToPatchedVolumePath = new HashMap<>(5);
        final Map<String, String> devicePathToDiskPartName = new HashMap<>(5);
        final FlrDisk[] disks = flrOpenResult.getDisks();
        if (Objects.nonNull(disks) && disks.length > 0) {

            // sort disk by type
            Arrays.sort(disks, (first, second) -> FlrDisk.DISK_TYPE.PHY.equals(first.getType()) ? 1 : -1);
            // Pre-increment makes numbering start at 1, and each type keeps its own count across
            // all disks. For example, three unnamed disks of types LDM, LVM, LDM get LDM number 1,
            // LVM number 1 and LDM number 2.
            final short[] diskCounter = new short[]{0, 0, 0}; //(1.-n) Disk, (1.-m) LDM, (1.-k) LVM redundant array identifier sequential numbering

            for (FlrDisk disk : disks) {
                // set disk number and its path
                String diskName;
                // Only unnamed disks take a number, so a named disk does not advance any counter.
                if (disk.getName() == null || disk.getName().isEmpty()) {
                    switch (disk.getType()) {
                        case LDM:
                            diskName = Lang.get("services.flr.ldm", ++diskCounter[1]);
                            break;
                        case LVM:
                            diskName = Lang.get("services.flr.lvm", ++diskCounter[2]);
                            break;
                        default:
                            diskName = Lang.get("services.flr.disk", ++diskCounter[0]);
                    }
                } else {
                    diskName = disk.getName();
                }
                // Keyed by disk UUID; a repeated UUID keeps the last name.
                diskNames.put(disk.getUuid(), diskName);

                // set partition number and its path
                final FlrPartition[] partitions = disk.getPartitions();
                if (partitions == null) {
                    continue;
                }
                // Reset for each disk, so partition numbers restart at 1 per disk and count only
                // unnamed partitions; the label key follows the disk's type, not the partition's.
                short partitionCounter = 0; //(1.-i) volume, (1.-i) LDM volume, (1.-i) LVM logical volume identifier sequential numbering
                for (FlrPartition partition : partitions) {

                    // use the reported partition name, otherwise a numbered one
                    String partName;
                    if (partition.getName() == null || partition.getName().isEmpty()) {
                        switch (disk.getType()) {
                            case LDM:
                                partName = Lang.get("services.flr.partition.ldm", ++partitionCounter);
                                break;
                            case LVM:
                                partName = Lang.get("services.flr.partition.lvm", ++partitionCounter);
                                break;
                            default:
                                partName = Lang.get("services.flr.partition.phy", ++partitionCounter);
                        }
                    } else {
                        partName = partition.getName();
                    }

                    partitionNames.put(partition.getUuid(), partName);
                    // The key is the plain concatenation with no separator, e.g. disk name "D1"
                    // and partition name "P2" give "D1P2".
                    diskPartNameToPartUuid.put(diskName + partName, partition.getUuid());

                    // mount path is mapped to /<disk name>/<partition name>
                    mountPathToDiskPartName.put(partition.getMountPath(), "/" + diskName + "/" + partName);

                    // volume paths
                    final String volumePath = partition.getVolumePath();
                    if (volumePath != null) {
                        volumePathToDiskPartName.put(volumePath, "/" + diskName + "/" + partName);
                        // A patched path is recorded only when a volume path exists, and the
                        // patched value itself may be null.
                        volumePathToPatchedVolumePath.put(volumePath, partition.getPatchedVolumePath());
                    }
                    // device paths
                    final String devicePath = partition.getDevicePath();
                    if (devicePath != null) {
                        devicePathToDiskPartName.put(devicePath, "/" + diskName + "/" + partName);
                    }
                }
            }
        }
        return new FilesystemObjectNameResolverImpl(partitionNames, diskNames, diskPartNameToPartUuid, mountPathToDiskPartName,
                volumePathToDiskPartName, volumePathToPatchedVolumePath, devicePathToDiskPartName);
    }

    /**
     * Returns 0 when the result has no database array, otherwise its length, which can also be 0.
     */
    @Override
    protected int getOpenResultFoundFlag(FlrOpenResult flrOpenResult) {
        final FlrFile[] databases = flrOpenResult.getDatabases();
        return Objects.isNull(databases) ? 0 : databases.length;
    }
}
