/*
 * Settings for deploying a Nutanix transporter VM: target cluster, storage container and network
 * ids, IP and DNS settings as strings, the VM id, login credentials and SSH port.
 */
package com.company.product.api.hypervisors.nutanix.transporter.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class NutanixDeploymentInfoDto {

    private Long clusterId;

    private Long storageContainerId;

    private Long networkId;

    private String ipConfigurationMode;

    private String ipAddress;

    private String subnetMask;

    private String defaultGateway;

    private String dnsConfigurationMode;

    private String primaryDns;

    private String secondaryDns;

    private Long vmId;

    private String username;

    private String password;

    /**
     * Primitive int, so an unset SSH port is 0, not null.
     */
    private int sshPort;
}
