/*
 * Pairs lookups in both directions. diskToName and diskFromName go between a disk UUID and its
 * name, and partitionToName turns a partition UUID into a name. The by-path methods each take one
 * kind of path from the machine and give its disk and partition path.
 */
package com.company.product.api.plugin.features.itemrestore.call.util;

/**
 * Translates between the identifiers a recovery session uses for disks and partitions and the
 * names shown to the user, and finds the disk and partition path ("/disk name/partition name") of
 * a mount path, volume path or device path of the backed-up machine.
 */
public interface FilesystemObjectNameResolver {

    String diskToName(String diskUuid);

    String diskFromName(String diskName);

    /**
     * @return the disk and partition path of the partition mounted at the given path
     */
    String diskToPath(String mountPath);

    String partitionToName(String partitionUuid);

    /**
     * Takes the disk name as well, so a partition name is resolved within its disk.
     */
    String partitionFromName(String diskName, String partitionName);

    String getDiskPartNameByMountPath(String mountPath);

    String getDiskPartNameByVolumePath(String volumePath);

    String getDiskPartNameByDevicePath(String devicePath);

    String getPatchedVolumePathByVolumePath(String volumePath);
}
