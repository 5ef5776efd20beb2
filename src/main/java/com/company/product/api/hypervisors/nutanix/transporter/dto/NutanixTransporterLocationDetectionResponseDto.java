/*
 * Result type of NutanixTransporterManagement.detectBestTransporterLocation, holding three Long
 * ids.
 */
package com.company.product.api.hypervisors.nutanix.transporter.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Where a transporter would best be deployed on Nutanix: the cluster, and the storage container
 * and network found for it (null when none was found). An empty response means no location.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class NutanixTransporterLocationDetectionResponseDto {

    /**
     * Lombok's all-args constructor takes the fields in this order (clusterId, storageContainerId,
     * networkId), so reordering them changes what positional calls mean.
     */
    private Long clusterId;

    private Long storageContainerId;

    private Long networkId;
}
