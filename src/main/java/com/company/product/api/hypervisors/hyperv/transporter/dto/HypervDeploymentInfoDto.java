/*
 * Names the Hyper-V host, by hostname and by vid, that a transporter deployment concerns.
 */
package com.company.product.api.hypervisors.hyperv.transporter.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class HypervDeploymentInfoDto {

    private String hypervHostname;

    private String hypervHostVid;
}
