/*
 * Pairs a Proxmox hostname with its host vid; @Data gives chained setters plus equals, hashCode
 * and toString over both.
 */
package com.company.product.api.hypervisors.proxmox.transporter.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ProxmoxDeploymentInfoDto {

    private String proxmoxHostname;

    private String proxmoxHostVid;
}
