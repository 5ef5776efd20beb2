/*
 * Deployment data naming a physical machine by its name and vid.
 */
package com.company.product.api.hypervisors.physical.transporter.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class PhysicalDeploymentInfoDto {

    private String physicalMachineName;

    private String physicalMachineVid;
}
