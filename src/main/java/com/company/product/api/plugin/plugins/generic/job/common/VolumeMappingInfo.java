/*
 * Holds one volume's backup settings, fixed at construction since Lombok makes only getters. The
 * one thing that changes later is the disk id list, which starts empty and grows through
 * addDiskId.
 */
package com.company.product.api.plugin.plugins.generic.job.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * A volume of a physical machine that a backup takes or skips: its path, whether its snapshot can
 * be read directly, whether it sits on a cluster disk, the disks it spans, and for a file-level
 * backup the folders taken from it.
 */
@Getter
@ToString
public class VolumeMappingInfo {

    private String volumeIdentifier;
    private String volumePath;
    private boolean process;
    /**
     * Boxed, so it may be null as well as true or false.
     */
    private Boolean snapshotReadSupport;
    private boolean clusterDisk;
    private Map<String, String> folders;
    private List<String> diskIds;

    public VolumeMappingInfo(String volumeIdentifier, String volumePath, boolean process,
                             Boolean snapshotReadSupport, boolean clusterDisk, Map<String, String> folders) {
        this.volumeIdentifier = volumeIdentifier;
        this.volumePath = volumePath;
        this.process = process;
        this.snapshotReadSupport = snapshotReadSupport;
        this.clusterDisk = clusterDisk;
        this.folders = folders;
        // Always created here, so addDiskId never meets a null list; 2 is only the starting
        // capacity and the list grows past it.
        this.diskIds = new ArrayList<>(2);
    }

    /**
     * Adds a disk the volume spans, in the order the disks are found.
     */
    public void addDiskId(String diskId) {
        diskIds.add(diskId);
    }
}
