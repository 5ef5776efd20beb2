/*
 * Result of creating or finding a disk image. The success flag is fixed by whichever static
 * factory is used, and the other fields are filled in afterwards through chained setters.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A disk image of a Nutanix cluster, created or found: its uuid, the VM disk that holds it, its
 * storage container and size. A failed response carries nothing.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CreateImageResponse {

    /**
     * Final, so Lombok generates no setter for it. It is set only through success() or failed()
     * and cannot change afterwards.
     */
    private final boolean success;

    private String imageUuid;

    private String vmDiskId;

    private String storageContainerUuid;

    private Long vmDiskSize;

    private CreateImageResponse(boolean success) {
        this.success = success;
    }

    public static CreateImageResponse success() {
        return new CreateImageResponse(true);
    }

    public static CreateImageResponse failed() {
        return new CreateImageResponse(false);
    }
}
