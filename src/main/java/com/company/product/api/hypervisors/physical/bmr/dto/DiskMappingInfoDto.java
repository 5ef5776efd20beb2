/*
 * Maps one source disk to one target disk; RecoveryInfoDto carries a list of these.
 */
package com.company.product.api.hypervisors.physical.bmr.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DiskMappingInfoDto {

    private String sourceDisk;

    private String targetDisk;
}
