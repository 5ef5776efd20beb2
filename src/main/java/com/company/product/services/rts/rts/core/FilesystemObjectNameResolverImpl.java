/*
 * Answers name lookups from seven maps given at construction; a null map acts as an empty one.
 * Forward lookups (uuid to name, path to "/disk/partition") are single map gets. The reverse disk
 * lookup scans the values, partitionFromName looks up the disk and partition names joined
 * together, diskToPath falls back to the longest enclosing mount point, and lvmPartitionFromName
 * retries by partition name alone. The maps are kept by reference, not copied.
 */
package com.company.product.services.rts.rts.core;

import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;

import java.util.Collections;
import java.util.Map;

/**
 * Translates the disk and partition ids of a mounted savepoint to the names shown to the user and
 * back, and finds the partition of a mount, volume or device path of the backed-up machine. Unlike
 * the plain translation it also resolves LVM logical volumes, which are not bound to one disk.
 */
public class FilesystemObjectNameResolverImpl implements FilesystemObjectNameResolver {

    private final Map<String /* partition uuid */, String /* partition name */> partitionNames;
    private final Map<String /* disk uuid */, String /* disk name */> diskNames;
    /**
     * Keys are the disk name directly followed by the partition name, with no separator, e.g.
     * "Disk 1" and "Part 1" give "Disk 1Part 1".
     */
    private final Map<String /* disk name + partition name */, String /* partition uuid */> diskPartNameToPartUuid;
    private final Map<String /* mount path */, String /* /disk name/partition name */> mountPathToDiskPartName;
    private final Map<String /* volume path */, String /* /disk name/partition name */> volumePathToDiskPartName;
    private final Map<String /* volume path */, String /* patched volume path */> volumePathToPatchedVolumePath;
    private final Map<String /* device path */, String /* /disk name/partition name */> devicePathToDiskPartName;

    /**
     * A resolver that knows no disks: every lookup gives null.
     */
    public FilesystemObjectNameResolverImpl() {
        this(null, null, null, null, null, null, null);
    }

    public FilesystemObjectNameResolverImpl(Map<String, String> partitionNames,
                                            Map<String, String> diskNames,
                                            Map<String, String> diskPartNameToPartUuid,
                                            Map<String, String> mountPathToDiskPartName,
                                            Map<String, String> volumePathToDiskPartName,
                                            Map<String, String> volumePathToPatchedVolumePath,
                                            Map<String, String> devicePathToDiskPartName) {
        this.partitionNames = orEmpty(partitionNames);
        this.diskNames = orEmpty(diskNames);
        this.diskPartNameToPartUuid = orEmpty(diskPartNameToPartUuid);
        this.mountPathToDiskPartName = orEmpty(mountPathToDiskPartName);
        this.volumePathToDiskPartName = orEmpty(volumePathToDiskPartName);
        this.volumePathToPatchedVolumePath = orEmpty(volumePathToPatchedVolumePath);
        this.devicePathToDiskPartName = orEmpty(devicePathToDiskPartName);
    }

    /**
     * Collections.emptyMap() is immutable, so a map passed as null can never gain entries later.
     */
    private static Map<String, String> orEmpty(Map<String, String> map) {
        return map == null ? Collections.emptyMap() : map;
    }

    @Override
    public String diskToName(String diskUuid) {
        // A null id gives null before the map is touched.
        return diskUuid == null ? null : diskNames.get(diskUuid);
    }

    @Override
    public String diskFromName(String diskName) {
        // If two disks share a display name, whichever entry the map's iteration reaches first is
        // returned.
        return diskName == null ? null : keyOf(diskNames, diskName);
    }

    /**
     * The mount path may lie under a partition's mount point: the longest mount point it starts
     * with gives the partition, and the rest of the path is kept, e.g. "/mnt/a/x" with "/mnt/a"
     * mounted as "/Disk 1/Part 1" gives "/Disk 1/Part 1/x".
     */
    @Override
    public String diskToPath(String mountPath) {
        if (mountPath == null) {
            return null;
        }
        // An exact mount path match wins before any prefix search.
        String exact = mountPathToDiskPartName.get(mountPath);
        if (exact != null) {
            return exact;
        }
        String bestMount = null;
        // Keeps the longest mount point the path lies under; empty keys are skipped because every
        // path starts with the empty string.
        for (String candidate : mountPathToDiskPartName.keySet()) {
            if (candidate != null && !candidate.isEmpty() && isUnder(mountPath, candidate)
                    && (bestMount == null || candidate.length() > bestMount.length())) {
                bestMount = candidate;
            }
        }
        if (bestMount == null) {
            return null;
        }
        // Backslashes in the remainder become slashes and a leading slash is ensured, e.g.
        // "C:\m\a\b" under "C:\m" leaves "\a\b", which becomes "/a/b"; "/mnt/x" under "/mnt/"
        // leaves "x", which becomes "/x".
        String rest = mountPath.substring(bestMount.length()).replace('\\', '/');
        if (!rest.startsWith("/")) {
            rest = "/" + rest;
        }
        return mountPathToDiskPartName.get(bestMount) + rest;
    }

    /**
     * Matches whole path components only, case-sensitively: "/mnt/ab" is not under "/mnt/a",
     * because the character after the prefix must be a separator unless the paths are equal or the
     * mount point already ends with one.
     */
    private static boolean isUnder(String path, String mountPoint) {
        if (!path.startsWith(mountPoint)) {
            return false;
        }
        if (path.length() == mountPoint.length() || mountPoint.endsWith("/") || mountPoint.endsWith("\\")) {
            return true;
        }
        char next = path.charAt(mountPoint.length());
        return next == '/' || next == '\\';
    }

    @Override
    public String partitionToName(String partitionUuid) {
        return partitionUuid == null ? null : partitionNames.get(partitionUuid);
    }

    @Override
    public String partitionFromName(String diskName, String partitionName) {
        // Looks up the two names joined with no separator, the same form the keys of
        // diskPartNameToPartUuid have.
        return diskPartNameToPartUuid.get(diskName + partitionName);
    }

    /**
     * LVM logical volumes are named like partitions.
     */
    public String lvmPartitionToName(String partitionUuid) {
        return partitionToName(partitionUuid);
    }

    /**
     * A logical volume may span disks, so the disk name shown for it need not be the one it was
     * indexed under: the volume is looked up under the disk given first, then by its own name
     * under any disk.
     */
    public String lvmPartitionFromName(String diskName, String partitionName) {
        if (partitionName == null) {
            return null;
        }
        // The disk the volume was indexed under is tried first; only on a miss is every key
        // scanned.
        String uuid = partitionFromName(diskName, partitionName);
        if (uuid != null) {
            return uuid;
        }
        // A key qualifies when it is longer than the partition name, ends with it and maps to a
        // uuid whose own name equals it. E.g. for "lv_root", the key "Disk 2lv_root" matches when
        // its uuid is named "lv_root"; the first match in iteration order is returned.
        for (Map.Entry<String, String> entry : diskPartNameToPartUuid.entrySet()) {
            String key = entry.getKey();
            if (key != null && key.length() > partitionName.length() && key.endsWith(partitionName)
                    && partitionName.equals(partitionNames.get(entry.getValue()))) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * These four lookups take exact keys only; unlike diskToPath they do no prefix matching.
     */
    @Override
    public String getDiskPartNameByMountPath(String mountPath) {
        return mountPath == null ? null : mountPathToDiskPartName.get(mountPath);
    }

    @Override
    public String getDiskPartNameByVolumePath(String volumePath) {
        return volumePath == null ? null : volumePathToDiskPartName.get(volumePath);
    }

    @Override
    public String getDiskPartNameByDevicePath(String devicePath) {
        return devicePath == null ? null : devicePathToDiskPartName.get(devicePath);
    }

    @Override
    public String getPatchedVolumePathByVolumePath(String volumePath) {
        return volumePath == null ? null : volumePathToPatchedVolumePath.get(volumePath);
    }

    /**
     * Linear scan over the entries; value must not be null, since equals is called on it, and
     * diskFromName checks this before calling.
     */
    private static String keyOf(Map<String, String> map, String value) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }
}
