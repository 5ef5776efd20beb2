/*
 * Holds the result of collecting a VM's disks. A flag says whether those disks allow the VM to be
 * processed, and there is one DiskInfo per disk with its container, size and sharing flags. Lombok
 * generates the getters, and DiskInfo also gets chained setters that return the instance.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The disks collected from a Nutanix VM, and whether its disks allow the VM to be processed.
 */
@Getter
@ToString
public class CollectDisksResponse {

    private final boolean vmDisksSupported;

    private final List<DiskInfo> diskList;

    public CollectDisksResponse(boolean vmDisksSupported, List<DiskInfo> diskList) {
        this.vmDisksSupported = vmDisksSupported;
        this.diskList = diskList;
    }

    /**
     * One collected disk. Only a disk that is neither shared nor on a volume group is valid.
     */
    @Getter
    @Setter
    @ToString
    @Accessors(chain = true)
    public static class DiskInfo {

        private String uuid;

        private String name;

        /**
         * Left out of toString, so printing a disk does not print the whole container entity.
         */
        @ToString.Exclude
        private StorageContainer storageContainer;

        private Long sizeKb;

        private boolean shared;

        private boolean onVolumeGroup;

        /**
         * Set on its own; nothing in this class derives it from shared and onVolumeGroup.
         */
        private boolean valid;
    }
}
