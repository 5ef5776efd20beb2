/*
 * Immutable answer to whether items can be backed up from a storage snapshot, built only through
 * static factories because the constructor is private. Each factory fixes which fields are set.
 * supported fills every storage field and leaves reason null. notSupported leaves all storage
 * fields null. notSupportedByStorageInaccessible keeps the storage fields and reason but leaves
 * hostMorId null. Lombok's @Getter provides the accessors, isSupported among them.
 */
package com.company.product.services.storagesnapshot.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;

import lombok.Getter;

/**
 * Whether the items can be backed up from a storage snapshot, and on which storage: the
 * snapshot-capable storage volume (its vid and name), the hypervisor's datastore on it, and the
 * host. A storage that is mapped but cannot be used (inaccessible) keeps its identifiers.
 */
@Getter
public class GetSupportedStorageSnapshotResponse {

    private final boolean supported;
    private final String reason;
    private final CommonConstants.StorageSnapshotDeviceType deviceType;
    private final String storageVid;
    private final String storageName;
    private final String hypervisorStorageVid;
    private final String hostMorId;

    private GetSupportedStorageSnapshotResponse(boolean supported, @N String reason, @N CommonConstants.StorageSnapshotDeviceType deviceType,
                                                @N String storageVid, @N String storageName, @N String hypervisorStorageVid,
                                                @N String hostMorId) {
        this.supported = supported;
        this.reason = reason;
        this.deviceType = deviceType;
        this.storageVid = storageVid;
        this.storageName = storageName;
        this.hypervisorStorageVid = hypervisorStorageVid;
        this.hostMorId = hostMorId;
    }

    public static GetSupportedStorageSnapshotResponse supported(CommonConstants.StorageSnapshotDeviceType deviceType, String storageVid,
                                                                String storageName, String hypervisorStorageVid, String hostMorId) {
        return new GetSupportedStorageSnapshotResponse(true, null, deviceType, storageVid, storageName, hypervisorStorageVid, hostMorId);
    }

    public static GetSupportedStorageSnapshotResponse notSupported() {
        // Delegates with a null reason, so getReason returns null.
        return notSupported(null);
    }

    public static GetSupportedStorageSnapshotResponse notSupported(@N String reason) {
        // With no storageVid, this result never has a storage mapping.
        return new GetSupportedStorageSnapshotResponse(false, reason, null, null, null, null, null);
    }

    public static GetSupportedStorageSnapshotResponse notSupportedByStorageInaccessible(CommonConstants.StorageSnapshotDeviceType deviceType,
                                                                                        String storageVid, String storageName,
                                                                                        String hypervisorStorageVid, String reason) {
        // hostMorId stays null here even when the storage ids are known, so callers cannot read a
        // host from an inaccessible result.
        return new GetSupportedStorageSnapshotResponse(false, reason, deviceType, storageVid, storageName, hypervisorStorageVid, null);
    }

    /**
     * True when the items reside on a snapshot-capable storage, usable or not.
     */
    public boolean hasStorageMapping() {
        // True for supported and inaccessible results whose storageVid was given; false for every
        // notSupported result.
        return storageVid != null;
    }

    /**
     * The identifier of the snapshot-capable storage: its vid.
     */
    public String getStorageSnapshotUuid() {
        // Returns the same field as getStorageVid, so both names always agree.
        return storageVid;
    }
}
