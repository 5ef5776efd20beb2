/*
 * Adds a list of volume names to RecoveryResponse, where one constructor stores the volumes and
 * the other records a failure flag and reason.
 */
package com.company.product.services.rts.rts.core.call;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DiskMountResponse extends RecoveryResponse{

    private List<String> volumes;

    /**
     * The implicit superclass no-arg constructor leaves isFailed false and reason null.
     */
    public DiskMountResponse(List<String> volumes) {
        this.volumes = volumes;
    }

    public DiskMountResponse(boolean isFailed, String reason) {
        super(isFailed, reason);
    }
}
