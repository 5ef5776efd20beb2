/*
 * Result type of VmwareTransporterManagement.detectBestTransporterLocation, with constructors for
 * both an empty and a fully filled response.
 */
package com.company.product.api.hypervisors.vmware.transporter.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Where a transporter would best be deployed on VMware: the ESXi host, and the datastore and
 * network found for it (null when none was found). An empty response means no location.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class VmwareTransporterLocationDetectionResponseDto {

    private Long esxHostId;

    private Long datastoreId;

    private Long networkId;
}
