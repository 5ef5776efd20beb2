/*
 * Holds the shared state for one backup taken from a storage array snapshot. It records which
 * storage and snapshot are used, their hypervisor-side storage, and a concurrent map of per-VM
 * info keyed by VM id. Lombok generates chained getters and setters, and toString leaves out the
 * VM map.
 */
package com.company.product.services.job.run.processing.action.job.storagesnapshot;

import com.company.product.constants.CommonConstants;

import java.util.concurrent.ConcurrentMap;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@ToString(exclude = "vms")
public class BackupFromStorageSnapshotInfo {
    private CommonConstants.StorageSnapshotDeviceType storageType;
    private String storageVid;
    private String storageName;
    private String storageSnapshotId;
    private String storageSnapshotName;
    private String exportedVolumeId;
    /**
     * Nothing in this class assigns the map, so a caller must set it first; until then both
     * methods below throw NullPointerException.
     */
    private ConcurrentMap<String, StorageSnapshotVmInfo> vms;
    private String originalHypervisorStorageVid;
    private String originalHypervisorStorageName;
    private String snapshotHypervisorStorageId;
    private String snapshotHypervisorStorageName;
    private String hostMorId;

    public StorageSnapshotVmInfo getStorageSnapshotVmInfo(String vmVid) {
        return getVms().get(vmVid);
    }

    /**
     * Removal is synchronized on this object while lookup is not, so a reader may still see an
     * entry that is being removed.
     */
    public synchronized void removeVmInfo(String vmVid) {
        getVms().remove(vmVid);
    }
}
