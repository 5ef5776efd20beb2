/*
 * Describes the result of cloning a volume: the discovery item it belongs to, its API id, name,
 * serial number and target name, plus a snapshot count.
 */
package com.company.product.hypervisors.nimble.discovery.core.dto;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Response for clone operation.
 */
@Data
@Accessors(chain = true)
public class CloneHpeNimbleVolumeResponse {
    private HpeNimbleDiscoveryItem discoveryItem;
    private String apiVolumeId;
    private String name;
    private String serialNumber;
    /**
     * Defaults to zero rather than null when never set.
     */
    private Integer snapshotCount = 0;
    private String targetName;

}
