/*
 * Names a region id and whether to deploy a Windows transporter and a Linux transporter there.
 * Both flags are boxed, so they may be null.
 */
package com.company.product.api.hypervisors.aws.transporter.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AwsDefaultTransporterDeploymentInfoDto {

    private Long regionId;

    private Boolean deployWindowsTransporter;

    private Boolean deployLinuxTransporter;
}
